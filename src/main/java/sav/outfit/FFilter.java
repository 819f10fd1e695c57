/*
 * Accepts names ending with the suffix, case-sensitively, so ".txt" takes "a.txt" but not "a.TXT".
 */
package sav.outfit;

import java.io.File;
import java.io.FilenameFilter;

public class FFilter implements FilenameFilter {
	public FFilter(String suffix) {
		ext = suffix;
	}
	public boolean accept(File dir, String name) {
		if(name.endsWith(ext)) return true;
		return false;
	}
	String ext;
}
