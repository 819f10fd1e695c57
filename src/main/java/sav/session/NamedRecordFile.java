/*
 * Keeps a table of rows whose first cell is a string key, together with a shared header row that
 * grows as new attribute names appear. addRecord sends a record without text to addRow, which
 * stores its key alone, and a record with text to addAttributeRow, which uses the text as the key
 * and places each attribute value under the header column of the same name. When no column
 * matches, a new one is appended. Whichever method adds the first row also creates the header,
 * whose first cell is baseName().
 */
package sav.session;

import java.io.File;
import java.util.Vector;

import org.xml.sax.Attributes;

class NamedRecordFile extends RecordFile {

	NamedRecordFile(File directory,Vector nameParts) {
		super(directory,nameParts);
	}

	/**
	 * When text is non-null the key parameter is not used. The result is -1 on both paths.
	 */
	int addRecord(String key,String text,Attributes attributes) {
		if (text==null) {
			addRow(key);
			return -1;
		}
		addAttributeRow(text,attributes);
		return -1;
	}

	void addRow(String type) {
		Vector row=new Vector();
		row.addElement(type);
		// The header is created lazily with the first row. Rows added here hold only the key and
		// are not padded to the header width; save simply prints the cells present.
		if (rows.size()==0) {
			Vector header1=new Vector();
			this.header=header1;
			header1.addElement(baseName());
			rows.addElement(header1);
		}
		rows.addElement(row);
	}

	void addAttributeRow(String key,Attributes attributes) {
		int rowId=0;
		Vector header1=null;
		Vector row=new Vector();
		int fieldCount;
		// On the first row the header is built in attribute order, so each value lines up with its
		// column without any search.
		if (rows.size()==0) {
			header1=new Vector();
			this.header=header1;
			header1.addElement(baseName());
			row.addElement(key);
			rows.addElement(header1);
			rows.addElement(row);
			if (attributes==null) {
				return ;
			}
			int i=0;
			int N=0;
			for (N=attributes.getLength();i<N;i++) {
				String name=attributes.getLocalName(i);
				if (name.length()==0) {
					name=attributes.getQName(i);
				}
				String value=attributes.getValue(i);
				if (name.equals(decodeString(""))) {
					name=decodeString("");
				} else if (name.equals(decodeString(""))) {
					name=decodeString("");
					value=value.replace('\'','"');
					value=new StringBuffer().append("").append(value).append("").toString();
				} else {
					value=value.replace('\'','"');
					value=new StringBuffer().append("").append(value).append("").toString();
				}
				header1.addElement(name);
				row.addElement(value);
			}
			return ;
		} else {
			if (attributes==null || attributes.getLength()==0) {
				// The duplicate scan below starts at index 1 so that the header row, whose first
				// cell is baseName(), is never matched as a key.
				int count=rowCount();
				if (rowId==0) {
					// a key without attributes is stored only once
					for (int i=1;i<count;i++) {
						Vector check=(Vector)rows.elementAt(i);
						String s=(String)check.elementAt(0);
						if (key.equals(s)) {
							return ;
						}
					}
				}
				row.addElement(key);
				rows.addElement(row);
				return ;
			} else {
				// Rows that carry attributes are not checked for duplicates, so the same key can
				// appear more than once.
				row.addElement(key);
				rows.addElement(row);
			}
		}
		Vector header2=this.header;
		fieldCount=header2.size();
		// Padding with nulls makes the row as wide as the header, so setElementAt can fill any
		// existing column. Columns left null are saved as empty fields.
		for (int i=1;i<fieldCount;i++) {
			row.addElement(null);
		}
		// next is the first column not yet filled in order; the search for each attribute starts there
		int next=1;
		int N=attributes.getLength();
		for (int i=0;i<N;i++) {
			String name=attributes.getLocalName(i);
			if (name.length()==0) {
				name=attributes.getQName(i);
			}
			String value=attributes.getValue(i);
			if (name.equals(decodeString(""))) {
				name=decodeString("");
			} else if (name.equals(decodeString(""))) {
				name=decodeString("");
				value=value.replace('\'','"');
				value=new StringBuffer().append("").append(value).append("").toString();
			} else {
				value=value.replace('\'','"');
				value=new StringBuffer().append("").append(value).append("").toString();
			}
			// For example, take header [base,a,b,c] and attributes (b,d,a), with next=1: b matches
			// column 2 and next stays 1; d reaches fieldCount 4, so it is appended to both the
			// header and the row and fieldCount becomes 5; a matches column 1 and next becomes 2.
			// The row ends as [key,A,B,null,D].
			for (int i2=next;i2<=fieldCount;i2++) {
				boolean done=false;
				if (i2==fieldCount) {
					done=true;
				} else if (header2.elementAt(i2).equals(name)) {
					done=true;
				}
				if (done) {
					if (i2==fieldCount) {
						header2.addElement(name);
						row.addElement(value);
						fieldCount++;
					} else {
						row.setElementAt(value,i2);
					}
					if (i2==next) {
						next++;
					}
					break;
				}
			}
		}
	}

	/**
	 * load and save both look up the file under this name in the directory, so both depend on it.
	 * nameParts must hold at least one element, and a null first part is skipped.
	 */
	String fileName() {
		int count=nameParts.size();
		StringBuffer sb=new StringBuffer();
		String item=(String)nameParts.elementAt(0);
		if (item!=null) {
			sb.append(item);
		} else if (count==1) {
			sb.append(decodeString(""));
		}
		for (int i=1;i<count;i++) {
			if (sb.length()!=0) {
				sb.append("");
			}
			sb.append(nameParts.elementAt(i));
		}
		sb.append(decodeString(""));
		return sb.toString();
	}

	/**
	 * This becomes the first header cell. A null first part is skipped, and elementAt(0) requires
	 * at least one part.
	 */
	String baseName() {
		int count=nameParts.size();
		StringBuffer sb=new StringBuffer();
		String item=(String)nameParts.elementAt(0);
		if (item!=null) {
			sb.append(item);
		}
		for (int i=1;i<count;i++) {
			if (sb.length()!=0) {
				sb.append("");
			}
			sb.append(nameParts.elementAt(i));
		}
		return sb.toString();
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String text) {
		// The key repeats every five characters, and XOR undoes itself, so applying the method
		// twice returns its input.
		char[] buf=text.toCharArray();
		for (int i=0,n=buf.length;i<n;i++) {
			int code=0;
			switch (i%5) {
			case 0:{
				code=50;
				break;
			}
			case 1:{
				code=111;
				break;
			}
			case 2:{
				code=33;
				break;
			}
			case 3:{
				code=31;
				break;
			}
			default:{
				code=70;
				break;
			}
			}
			buf[i]^=code;
		}
		return new String(buf);
	}

}
