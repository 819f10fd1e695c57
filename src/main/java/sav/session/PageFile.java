package sav.session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import sav.exception.NonReadableFileException;
import sav.exception.NonWritableFileException;

/**
 * The file behind a PageStore: pages of PN.blockLength bytes, page 0 holding the header. A store
 * without a name is temporary and lives in memory only.
 */
class PageFile {
	PageStore owner;
	File file;
	RandomAccessFile randomFile;
	boolean writable;
	boolean temporary;
	ThreadLock tracker;

	// temporary in-memory store
	PageFile(PageStore owner) {
		this.owner = owner;
		this.temporary = true;
		this.writable = true;
	}

	PageFile(PageStore owner, String name, boolean writable) throws IOException {
		this.owner = owner;
		this.file = new File(name);
		this.writable = writable;
		open();
	}

	void open() throws IOException {
		if (temporary || randomFile != null) {
			return;
		}
		if (!file.exists()) {
			if (!writable) {
				throw new NonReadableFileException();
			}
			RandomAccessFile created = new RandomAccessFile(file, "rw");
			created.write(new byte[PN.blockLength]);
			created.close();
		} else if (writable && !file.canWrite()) {
			throw new NonWritableFileException();
		}
		FileRegistry.open(this);
		randomFile = new RandomAccessFile(file, writable ? "rw" : "r");
	}

	void closeFile() throws IOException {
		if (randomFile == null) {
			return;
		}
		randomFile.close();
		randomFile = null;
		FileRegistry.close(this);
	}

	byte[] readPage(int page) throws IOException {
		byte[] data = new byte[PN.blockLength];
		if (randomFile == null) {
			return data;
		}
		long position = (long) page << PN.shiftAddress;
		long length = randomFile.length();
		if (position < length) {
			randomFile.seek(position);
			randomFile.readFully(data, 0, (int) Math.min(PN.blockLength, length - position));
		}
		return data;
	}

	void writePage(int page, byte[] data) throws IOException {
		if (randomFile == null) {
			return;
		}
		randomFile.seek((long) page << PN.shiftAddress);
		randomFile.write(data, 0, Math.min(data.length, PN.blockLength));
		if (data.length < PN.blockLength) {
			randomFile.write(new byte[PN.blockLength - data.length]);
		}
	}

	// pages are not held per node: the whole trie is rewritten on every write (Flags.serialize)
	void release(int page) {
	}

	void truncatePages(int count) throws IOException {
		if (randomFile == null) {
			return;
		}
		randomFile.setLength((long) count << PN.shiftAddress);
	}

	// a temporary store has no file; a named one goes only when writable and its root is empty
	boolean delete() throws IOException {
		if (temporary) {
			return true;
		}
		if (!writable || owner.buffer.childCount != 0) {
			return false;
		}
		closeFile();
		return file.delete();
	}

	void setWritable(boolean writable) throws IOException {
		if (this.writable == writable) {
			return;
		}
		closeFile();
		this.writable = writable;
		open();
	}

	String getPath() {
		if (temporary) {
			return "";
		}
		return file.getPath();
	}

	String getAbsolutePath() {
		if (temporary) {
			return "";
		}
		return file.getAbsolutePath();
	}

	File getFile() {
		return file;
	}
}
