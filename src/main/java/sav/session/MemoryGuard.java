/*
 * Keeps heap use within a moving baseline stored in a mutable Long1. When use climbs too far above
 * that baseline, it shrinks the given trees and asks the JVM to collect garbage. snapshotUsage
 * sets the starting baseline. Every later call must pass the same Long1, because exceedsLimit
 * lowers its value and collectGarbage raises it. Each releaseIfNeeded or compactIfNeeded overload
 * first calls exceedsLimit and returns at once if no overrun is reported. Otherwise it compacts or
 * flushes its arguments and ends with collectGarbage.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;
import sav.outfit.Long1;

class MemoryGuard
{
	/**
	 * Used heap is total minus free heap at the moment of the call. The returned holder is the
	 * baseline that later calls adjust in place.
	 */
	static Long1 snapshotUsage()
	{
		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		return new Long1(totalMemory - freeMemory);
	}
	// true when the used heap has grown past the allowed margin; otherwise lowers the baseline if usage dropped
	static boolean exceedsLimit(Long1 usage)
	{
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		if(used > usage.value + PN.OUT_EXTENSION)
		{
			return true;
		}
		else
			if(used < usage.value - PN.IN_EXTENSION)
			{
				// The baseline drops by one IN_EXTENSION step, not to the measured figure. For a
				// baseline B and use far below B - IN_EXTENSION, each call lowers it only to B -
				// IN_EXTENSION, so a large drop takes several calls to follow.
				usage.value -= PN.IN_EXTENSION;
			}
		return false;
	}
	static void collectGarbage(Long1 usage)
	{
		// gc is only a request to the JVM, so the measurement below reflects whatever it actually
		// freed.
		Runtime.getRuntime().gc();
		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// If use after collection is still within IN_EXTENSION of the trigger point, the baseline
		// rises by one step. For a baseline B, the trigger moves from B + OUT_EXTENSION to B +
		// IN_EXTENSION + OUT_EXTENSION, so the next check does not fire again at once.
		if(totalMemory - freeMemory > usage.value + PN.OUT_EXTENSION - PN.IN_EXTENSION)
		{
			usage.value += PN.IN_EXTENSION;
		}
	}
	/**
	 * Only collects garbage on overrun; nothing is compacted.
	 */
	static void releaseIfNeeded(Long1 usage) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		collectGarbage(usage);
	}
	/**
	 * The first Flags argument is compacted without a null check, so it must not be null. In the
	 * wider overloads, only the extra Flags arguments are checked for null.
	 */
	static void compactIfNeeded(Long1 usage, Flags node) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		node.compact();
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Flags node, Flags second) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		node.compact();
		if(second != null)
		{
			second.compact();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Flags node, Flags second, Flags third) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		node.compact();
		if(second != null)
		{
			second.compact();
		}
		if(third != null)
		{
			third.compact();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Flags node, DataList list) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		node.compact();
		// Entries are cast to Flags, so the list may hold only Flags or null; any other type
		// throws ClassCastException. Null entries are stepped over. The walk uses a clone of the
		// list.
		DataList copy = (DataList)list.clone();
		Flags item = (Flags)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.compact();
			}
			item = (Flags)copy.getNext();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Flags node, DataList list, DataList moreList) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		node.compact();
		DataList copy = (DataList)list.clone();
		Flags item = (Flags)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.compact();
			}
			item = (Flags)copy.getNext();
		}
		// The second list is walked the same way, after every entry of the first.
		copy = (DataList)moreList.clone();
		item = (Flags)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.compact();
			}
			item = (Flags)copy.getNext();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Flags node, Flags second, DataList list) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		node.compact();
		if(second != null)
		{
			second.compact();
		}
		DataList copy = (DataList)list.clone();
		Flags item = (Flags)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.compact();
			}
			item = (Flags)copy.getNext();
		}
		collectGarbage(usage);
	}
	/**
	 * Zdd overloads flush hits instead of compacting. As with the Flags overloads, the first
	 * argument is not null-checked.
	 */
	static void compactIfNeeded(Long1 usage, Zdd zdd) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Zdd zdd, Zdd second) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		if(second != null)
		{
			second.flushHits();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Zdd zdd, Zdd second, Zdd third) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		if(second != null)
		{
			second.flushHits();
		}
		if(third != null)
		{
			third.flushHits();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Zdd zdd, Zdd second, Zdd third, Zdd fourth) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		if(second != null)
		{
			second.flushHits();
		}
		if(third != null)
		{
			third.flushHits();
		}
		if(fourth != null)
		{
			fourth.flushHits();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Zdd zdd, DataList list) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		// Entries are cast to Zdd, so the list must hold Zdd or null values.
		DataList copy = (DataList)list.clone();
		Zdd item = (Zdd)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.flushHits();
			}
			item = (Zdd)copy.getNext();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Zdd zdd, Zdd second, DataList list) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		if(second != null)
		{
			second.flushHits();
		}
		DataList copy = (DataList)list.clone();
		Zdd item = (Zdd)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.flushHits();
			}
			item = (Zdd)copy.getNext();
		}
		collectGarbage(usage);
	}
	static void compactIfNeeded(Long1 usage, Zdd zdd, Zdd second, Zdd third, DataList list) throws IOException
	{
		if(!exceedsLimit(usage))
		{
			return;
		}
		zdd.flushHits();
		if(second != null)
		{
			second.flushHits();
		}
		if(third != null)
		{
			third.flushHits();
		}
		DataList copy = (DataList)list.clone();
		Zdd item = (Zdd)copy.getFirst();
		while(!Flags.enabled)
		{
			if(!copy.hasCurrent())
			{
				break;
			}
			if(item != null)
			{
				item.flushHits();
			}
			item = (Zdd)copy.getNext();
		}
		collectGarbage(usage);
	}
}
