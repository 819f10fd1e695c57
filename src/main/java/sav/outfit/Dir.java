/*
 * Deletes files and directory trees, or removes only the empty directories under a root. The
 * static delete removes children depth-first before the directory itself, while deleteEmpty and
 * delEmpty delete only directories left with no entries, keeping any files.
 */
package sav.outfit;

import java.io.File;
import java.nio.file.Files;

public class Dir {
	public static boolean delete(File file) {
		// A link is deleted as itself before any other check, so the tree behind it is not
		// descended into.
		if(Files.isSymbolicLink(file.toPath())) return file.delete();
		if(!file.exists()) return true;
		if(file.isFile()) {
			return file.delete();
		}
		File[] files = file.listFiles();
		for(int i = 0; files != null && i < files.length; ++i) {
			delete(files[i]);
		}
		// Child results are ignored; this returns false when anything inside was left behind.
		return file.delete();
	}
	public Dir(String path) {
		file = new File(path);
	}
	public Dir(File dir) {
		file = dir;
	}
	public boolean delete() {
		return delete(file);
	}
	public boolean deleteEmpty(boolean deep) {
		if(deep) {
			return delEmpty(file);
		} else
		if(!file.exists()) return true;
		else
		if(!file.isDirectory()) return false;

		File[] files = file.listFiles();
		for(int i = 0; files != null && i < files.length; ++i) {
			delEmpty(files[i]);
		}
		files = file.listFiles();
		if(files != null && files.length == 0) return true;
		return false;
	}
	boolean delEmpty(File file) {
		if(!file.exists()) return true;
		if(!file.isDirectory() || Files.isSymbolicLink(file.toPath())) return false;

		File[] files = file.listFiles();
		for(int i = 0; files != null && i < files.length; ++i) {
			delEmpty(files[i]);
		}
		return file.delete();
	}

	File file;
}
