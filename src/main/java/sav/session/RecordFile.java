/*
 * Holds a table in memory as rows, the first being the header, and moves it to and from a text
 * file with ';'-separated fields named by the subclass's fileName() within directory. load reads
 * the whole file and parse splits it into rows. save writes them back, or deletes the file when
 * there are no rows. Subclasses append rows through addRecord and keep header as the same object
 * as row 0.
 */
package sav.session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import org.xml.sax.Attributes;

abstract class RecordFile {

	File directory;
	Vector nameParts;
	Vector rows;
	Vector header;

	RecordFile(File directory,Vector nameParts) {
		this.directory=directory;
		// Cloning the Vector means later changes to the caller's list do not change this file's
		// name.
		this.nameParts=(Vector)nameParts.clone();
		rows=new Vector();
		header=new Vector();
	}

	abstract int addRecord(String key,String text,Attributes attributes);

	abstract String fileName();

	abstract String baseName();

	int rowCount() {
		return rows.size();
	}

	int columnCount() {
		return header.size();
	}

	void load() throws IOException {
		String name=fileName();
		File file=new File(directory,name);
		// A missing file leaves rows and header as they were, which is empty after construction.
		if (!file.exists()) {
			return;
		}
		FileReader reader=new FileReader(file);
		// The buffer is sized by the file length in bytes. Reading stops at end of stream, and
		// copyOf trims the buffer to the characters actually read.
		int length=(int)file.length();
		char[] chars=new char[length];
		int count=0;
		try {
			for (int n;count<length&&(n=reader.read(chars,count,length-count))>0;count+=n);
		} finally {
			reader.close();
		}
		parse(java.util.Arrays.copyOf(chars,count));
	}

	// Splits the text into rows at line breaks and each row into fields at ';'; the first row is the header
	void parse(char[] chars) {
		int start=0;
		rows=new Vector();
		for (int pos=0,length=chars.length;true;) {
			if (pos>=length) {
				// Sharing row 0 as header means any column a subclass appends to header is also
				// written out by save.
				header=rows.isEmpty()?new Vector():(Vector)rows.elementAt(0);
				return;
			}
			Vector v=new Vector();
			start=pos;
			while (pos<length) {
				if (chars[pos]==';') {
					v.addElement(new String(chars,start,pos-start));
					start=pos+1;
				}
				// CR, LF and CRLF each end a row. For CRLF the LF is skipped so that it does not
				// start an empty row.
				if (chars[pos]=='\n') {
					v.addElement(new String(chars,start,pos++-start));
					break;
				} else if (chars[pos]=='\r') {
					v.addElement(new String(chars,start,pos++-start));
					if (pos<length&&chars[pos]=='\n') {
						pos++;
					}
					break;
				}
				// This catches the last field of a final line with no line break. For "a;b", the
				// ';' at position 1 stores "a", and position 2 stores "b".
				if (pos==length-1) v.addElement(new String(chars,start,length-start));
				pos++;
			}
			rows.addElement(v);
		}
	}

	void save() throws IOException {
		String name=fileName();
		File f=new File(directory,name);
		int count=rowCount();
		// With no rows there is nothing to write, so any existing file is removed instead.
		if (count==0) {
			if (f.exists()) {
				f.delete();
			}
			return ;
		}
		FileWriter fileWriter=new FileWriter(f);
		BufferedWriter bufferedWriter=new BufferedWriter(fileWriter);
		PrintWriter p=new PrintWriter(bufferedWriter);
		for (int i=0;i<count;i++) {
			Vector v=(Vector)rows.elementAt(i);
			int size=v.size();
			for (int j=0;j<size;j++) {
				String value=(String)v.elementAt(j);
				if (j>0) {
					p.print(";");
				}
				// Null cells print as nothing, which leaves an empty field between the separators.
				if (value!=null) {
					p.print(value);
				}
			}
			p.println();
		}
		p.close();
		// PrintWriter hides write errors, so checkError after close is the only way a failure
		// surfaces. It is reported as an IOException carrying the file path.
		if (p.checkError()) {
			throw new IOException(f.getPath());
		}
	}

}
