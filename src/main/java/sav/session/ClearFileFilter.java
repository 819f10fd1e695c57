/*
 * Accepts directory entries whose names end with a fixed suffix; BaseXmlLoader.clearDirectory uses
 * it to choose which files to delete.
 */
package sav.session;

import java.io.File;
import java.io.FilenameFilter;

class ClearFileFilter implements FilenameFilter {

	/**
	 * Kept for the loader that created the filter; accept does not consult it.
	 */
	final BaseXmlLoader owner;

	ClearFileFilter(BaseXmlLoader aOwner) {
		owner = aOwner;
	}

	public boolean accept(File dir, String name) {
		if (name.endsWith(decode(""))) {
			return true;
		}
		return false;
	}

	private static String decode(String s) {
		char[] c = s.toCharArray();
		int length = c.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
			case 0:
				c[i] ^= 13;
				break;
			case 1:
				c[i] ^= 'l';
				break;
			case 2:
				c[i] ^= '\\';
				break;
			case 3:
				c[i] ^= 'f';
				break;
			default:
				c[i] ^= '\f';
				break;
			}
		}
		return new String(c);
	}
}
