/*
 * Stores records as numbered rows laid out as id, key and optional text, followed by attribute
 * values in columns named by a growing header row. addRecord takes its id from a pending value set
 * through setPendingId when there is one, otherwise from lastId plus SafeText.counter, and stores
 * the result as the new lastId. load rereads the file and restores lastId from its final row, so
 * numbering carries on from the saved data.
 */
package sav.session;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

class NumberedRecordFile extends RecordFile {

	/**
	 * Attribute columns begin after the three leading cells: id, key and text.
	 */
	static int firstDataColumn=3;

	int lastId;
	int pendingId;

	NumberedRecordFile(File directory,Vector nameParts) {
		super(directory,nameParts);
	}

	int getLastId() {
		return lastId;
	}

	void setPendingId(int pendingId) {
		// Values of zero or below are ignored, so any earlier pending id stays in place. The
		// pending id is used once, by the next addRecord.
		if (pendingId>0) {
			this.pendingId=pendingId;
		}
	}

	void load() throws IOException {
		super.load();
		// lastId is parsed from the first cell of the last row after its first character is
		// dropped. A cell that does not parse throws NumberFormatException out of load.
		if (rows.size()>1) lastId=Integer.parseInt(((String)((Vector)rows.elementAt(rows.size()-1)).elementAt(0)).substring(1));
		// Clearing the pending id here means a value set before loading is never used.
		pendingId=0;
	}

	int addRecord(String key,String text,Attributes attributes) {
		int n;
		if (pendingId>0) {
			n=pendingId;
			pendingId=0;
		} else {
			n=lastId+SafeText.counter;
		}
		lastId=n;
		Vector row=new Vector();
		row.addElement(new StringBuffer().append("").append(n).toString());
		row.addElement(key);
		// Whenever attributes are present the text cell is added, even if null, so attribute
		// values always start at firstDataColumn.
		if (key==null||attributes!=null) {
			row.addElement(text);
		}
		// The three leading header cells mirror the id, key and text positions of each row.
		if (rows.size()==0) {
			Vector header1=new Vector();
			this.header=header1;
			header1.addElement(baseName());
			header1.addElement(SafeText.lv);
			header1.addElement(SafeText.ld);
			rows.addElement(header1);
			rows.addElement(row);
			if (attributes==null) {
				return n;
			}
			int i=0;
			for (int N=attributes.getLength();i<N;i++) {
				String name=attributes.getLocalName(i);
				if (name.length()==0) {
					name=attributes.getQName(i);
				}
				String value=attributes.getValue(i);
				value=value.replace('\'','"');
				value=new StringBuffer().append("").append(value).append("").toString();
				header1.addElement(name);
				row.addElement(value);
			}
			return n;
		} else {
			rows.addElement(row);
		}
		if (attributes==null) {
			return n;
		}
		Vector header1=this.header;
		int fieldCount=header1.size();
		int i=firstDataColumn;
		for (;i<fieldCount;i++) {
			row.addElement(null);
		}
		// i is the first column not yet filled in order; the search for each attribute starts there
		i=firstDataColumn;
		int N=attributes.getLength();
		for (int i1=0;i1<N;i1++) {
			String name=attributes.getLocalName(i1);
			if (name.length()==0) {
				name=attributes.getQName(i1);
			}
			String value=attributes.getValue(i1);
			value=value.replace('\'','"');
			value=new StringBuffer().append("").append(value).append("").toString();
			for (int i2=i;i2<=fieldCount;i2++) {
				boolean done=false;
				if (i2==fieldCount) {
					done=true;
				} else if (header1.elementAt(i2).equals(name)) {
					done=true;
				}
				if (done) {
					if (i2==fieldCount) {
						header1.addElement(name);
						row.addElement(value);
						fieldCount++;
					} else {
						row.setElementAt(value,i2);
					}
					if (i2==i) {
						i++;
					}
					break;
				}
			}
		}
		return n;
	}

	/**
	 * nameParts must hold at least one element. This name is the file that load and save use in
	 * the directory.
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
			sb.append("").append(nameParts.elementAt(i));
		}
		sb.append(decodeString(""));
		return sb.toString();
	}

	/**
	 * This becomes the first header cell. A null first part is skipped.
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
			sb.append("").append(nameParts.elementAt(i));
		}
		return sb.toString();
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String text) {
		char[] buf=text.toCharArray();
		for (int i=0,n=buf.length;i<n;i++) {
			int code=0;
			switch (i%5) {
			case 0:{
				code=23;
				break;
			}
			case 1:{
				code=50;
				break;
			}
			case 2:{
				code=80;
				break;
			}
			case 3:{
				code=59;
				break;
			}
			default:{
				code=121;
				break;
			}
			}
			buf[i]^=code;
		}
		return new String(buf);
	}

}
