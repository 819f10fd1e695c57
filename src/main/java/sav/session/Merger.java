/*
 * Builds a new Flags tree in a fresh PageStore by pairing the children of two input trees label by
 * label. The constructors record masks, levels and exclusive flags, then call refresh, which
 * stores merge(left, right) in result when the two roots are compatible. merge first brings both
 * sides to the same level and, for label 37 nodes, to the same height. It then recurses on
 * matching child labels and grafts label-56 branches present on one side only. After a memory
 * check, it drops an empty result and collapses a result that has a single child.
 */
package sav.session;

import java.io.IOException;

class Merger
{
	/**
	 * Only left is set here. right stays null, and leftMask and leftLevel stay 0.
	 */
	Merger(Flags left, int width, int rightLevel) throws IOException
	{
		rightMask = 64;
		store = new PageStore();
		leftExclusive = false;
		rightExclusive = false;
		this.left = left;
		this.width = width;
		this.rightLevel = rightLevel;
		refresh();
	}
	Merger(Flags left, Flags right, int width, int leftMask, int rightMask, int leftLevel, int rightLevel, boolean leftExclusive, boolean rightExclusive) throws IOException
	{
		this.rightMask = 64;
		store = new PageStore();
		this.leftExclusive = false;
		this.rightExclusive = false;
		this.left = left;
		this.right = right;
		this.width = width;
		this.leftMask = leftMask;
		this.rightMask = rightMask;
		this.leftLevel = leftLevel;
		this.rightLevel = rightLevel;
		this.leftExclusive = leftExclusive;
		this.rightExclusive = rightExclusive;
		refresh();
	}
	void refresh() throws IOException
	{
		if(left.compatible(right))
		{
			result = merge(left, right);
		}
	}
	void mergeIfNonEmpty(Flags first, Flags second) throws IOException
	{
		if(first.count() == 0 || second.count() == 0)
		{
			return;
		}
		merge(first, second);
	}
	/**
	 * Returns null on empty input or when alignment finds no matching node. For example, with
	 * first.level 2 and second.level 5, second is replaced by its child keyed by first.firstKey.
	 */
	Flags merge(Flags first, Flags second) throws IOException
	{
		if(first.count() == 0 || second.count() == 0)
		{
			return null;
		}
		if(first.level < second.level)
		{
			second = second.child(first.firstKey);
			if(second == null || second.count() == 0)
			{
				return null;
			}
		}
		else
			if(first.level > second.level)
			{
				first = first.child(second.firstKey);
				if(first == null || first.count() == 0)
				{
					return null;
				}
			}
		// The deeper side descends by the height difference. With heights 3 and 5, second descends
		// 2.
		if(first.label == 37)
		{
			int firstDepth = first.height();
			int secondDepth = second.height();
			if(firstDepth < secondDepth)
			{
				second = second.descend(secondDepth - firstDepth);
				if(second == null)
				{
					return null;
				}
			}
			else
				if(firstDepth > secondDepth)
				{
					first = first.descend(firstDepth - secondDepth);
					if(first == null)
					{
						return null;
					}
				}
		}
		NodeWalker walker = new NodeWalker(first, second, width);
		Flags merged = new Flags(store, first.firstKey);
		merged.building = true;
		walker.setListener(new ResetAction(this, merged));
		if(first.overlapWith(second, width, leftLevel, rightLevel, leftMask, rightMask))
		{
			merged.mark();
		}
		// walk the children of the smaller node and merge them with their counterparts
		if(first.childCount < second.childCount)
		{
			while(walker.hasNext())
			{
				Flags child = walker.nextNode();
				// When both sides are exclusive and overlap has already marked the result, label
				// 56 children are left out.
				if(leftExclusive && rightExclusive && (child.label == 56) && merged.isMarked())
				{
					continue;
				}
				// The counterpart is looked up in second, so merge still receives its arguments in
				// first, second order. The else branch swaps the lookup but keeps that order.
				Flags match = second.child(child.label);
				if(match == null)
				{
					continue;
				}
				Flags sub = merge(child, match);
				if(sub != null)
				{
					merged.putChild(child.label, sub);
				}
			}
		}
		else
			while(walker.hasNext())
			{
				Flags child = walker.nextNode();
				if(leftExclusive && rightExclusive && (child.label == 56) && merged.isMarked())
				{
					continue;
				}
				Flags match = first.child(child.label);
				if(match == null)
				{
					continue;
				}
				Flags sub = merge(match, child);
				if(sub != null)
				{
					merged.putChild(match.label, sub);
				}
			}
		// The low six bits of the mask must equal 56. For example, 120 & 0x3f = 56, while the
		// default mask 64 gives 0 and skips this step. In that case first's 56 subtree is copied
		// under a new branch, using the left mask, level and exclusive flag.
		if(second.covers(width, rightLevel) && (rightMask & 0x3f) == 56 && first.hasChild(56) && !second.hasChild(56) && (!leftExclusive || !merged.isMarked()))
		{
			Flags source = first.child(56);
			if(source != null)
			{
				Flags branch = new Flags();
				merged.putChild(56, branch);
				branch.putFlagged(source, 56, leftMask, leftLevel, leftExclusive);
			}
		}
		// This mirrors the step above: second's 56 subtree is grafted when only second has one.
		if(first.covers(width, leftLevel) && (leftMask & 0x3f) == 56 && second.hasChild(56) && !first.hasChild(56) && (!rightExclusive || !merged.isMarked()))
		{
			Flags source = second.child(56);
			if(source != null)
			{
				Flags branch = new Flags();
				merged.putChild(56, branch);
				branch.putFlagged(source, 56, rightMask, rightLevel, rightExclusive);
			}
		}
		// Memory is checked with both inputs and the partial result, so all three may be compacted
		// before the size tests.
		MemoryGuard.compactIfNeeded(walker.guard, first, second, merged);
		if(merged.childCount == 0)
		{
			return null;
		}
		// A result with one child under a single key is replaced by that child, which is detached
		// from its parent.
		if((merged.childCount == 1) && (merged.firstKey == merged.lastKey))
		{
			merged = merged.firstChild;
			merged.parent = null;
			if(!Flags.enabled) return merged;
		}
		merged.release();
		return merged;
	}
	int width;
	int leftMask;
	int rightMask;
	Flags left;
	Flags right;
	int leftLevel;
	int rightLevel;
	PageStore store;
	Flags result;
	boolean leftExclusive;
	boolean rightExclusive;
}
