/*
 * Accepts directory entries whose names end with a fixed suffix; BaseXmlLoader.loadPath uses it to
 * choose which files to parse.
 */
package sav.session;

import java.io.File;
import java.io.FilenameFilter;

class LoadFileFilter implements FilenameFilter {

	final BaseXmlLoader owner;

	LoadFileFilter(BaseXmlLoader aOwner) {
		owner = aOwner;
	}

	/**
	 * Only the name decides; neither dir nor owner is checked.
	 */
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
				c[i] ^= ',';
				break;
			case 1:
				c[i] ^= 7;
				break;
			case 2:
				c[i] ^= 4;
				break;
			case 3:
				c[i] ^= 11;
				break;
			default:
				c[i] ^= 6;
				break;
			}
		}
		return new String(c);
	}
}
