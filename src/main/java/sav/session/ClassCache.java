/*
 * Keeps one ClassEntry per class name, creating it on the first request and reusing it afterwards,
 * and resolves objects or text paths to ObjectCell instances through those entries. Every method
 * that touches the table is synchronized on the cache, so lookups and the lazy creation of entries
 * do not interleave.
 */
package sav.session;

import java.io.File;
import java.util.Hashtable;

import sav.exception.POException;

class ClassCache {

	/**
	 * Maps class names, with their dots replaced by spaces, to their ClassEntry.
	 */
	Hashtable cache = new Hashtable();
	File root;

	ClassCache(String aRoot) {
		root = new File(aRoot, decode(""));
	}

	/**
	 * When the argument is a Class and ends up as its own instanceClass, the entry's null cell is
	 * returned instead of a cached instance; any other object is cached in the entry for its
	 * runtime class.
	 */
	synchronized ObjectCell lookupObject(Object anObject) throws Exception {
		Class instanceClass = null;
		if (anObject instanceof Class) {
			instanceClass = (Class) anObject;
			if (Flags.active) {
				instanceClass = anObject.getClass();
			}
		} else {
			instanceClass = anObject.getClass();
		}
		ClassEntry entry = getEntry(instanceClass.getName().replace('.',
				' '));
		if (instanceClass == anObject) {
			return entry.getNullCell();
		}
		return entry.cacheObject(anObject);
	}

	/**
	 * A path must start with ObjectCell.tag followed by a space; the rest is split at its last '#'
	 * into instance name and member name, so "<tag> a b#m" looks up member "m" in the entry for "a
	 * b".
	 */
	synchronized ObjectCell lookupPath(String aPath) throws Exception {
		String memberName = null;
		if (!aPath.startsWith(new StringBuffer(String.valueOf(ObjectCell.tag))
				.append(" ").toString())) {
			throw new POException(new StringBuffer("")
					.append(aPath).append(decode(""))
					.append(ObjectCell.tag).toString());
		}
		String nPath = aPath.substring(ObjectCell.tag.length() + 1);
		int pathLength = nPath.length();
		int instanceSep = nPath.lastIndexOf('#');
		String instanceName;
		if (instanceSep < 0) {
			instanceSep = pathLength;
			if (Flags.active) {
				instanceSep--;
				memberName = nPath.substring(instanceSep + 2);
			}
		} else {
			memberName = nPath.substring(instanceSep + 1);
		}
		instanceName = nPath.substring(0, instanceSep);
		ClassEntry entry = getEntry(instanceName);
		return entry.get(memberName);
	}

	/**
	 * Creates the entry on the first request for a name and returns the same object on later
	 * calls.
	 */
	synchronized ClassEntry getEntry(String aClass) throws Exception {
		ClassEntry entry = ((ClassEntry) cache.get(aClass));
		if (entry != null) {
			return entry;
		}
		entry = new ClassEntry(this, aClass);
		cache.put(aClass, entry);
		return entry;
	}

	/**
	 * Resolves the path to a cell, then has that cell write its members to output.
	 */
	synchronized void bind(String instancePath, Zdd output) throws Exception {
		ObjectCell instance = lookupPath(instancePath);
		instance.writeMembers(output);
	}

	private static String decode(String s) {
		char[] c = s.toCharArray();
		int length = c.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
			case 0:
				c[i] ^= 7;
				break;
			case 1:
				c[i] ^= 18;
				break;
			case 2:
				c[i] ^= 'p';
				break;
			case 3:
				c[i] ^= 6;
				break;
			default:
				c[i] ^= 'r';
				break;
			}
		}
		return new String(c);
	}
}
