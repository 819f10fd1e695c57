/*
 * Records a diagnostic's name, message and source place, works out its line and column, prints it
 * at once, and formats it with toString. The Statement form derives line and column by scanning
 * the statement text. The other form takes them ready-made and sets stmBegin to -1.
 */
package sav.session;

import java.io.File;

/**
 * Warning
 */

public abstract class Warning {
	int iLine;
	int iPos;

	String name;
	String message;

	int pSource;
	File fData;
	int pData;

	int pos; // cursor position.
	int stmBegin; // beginning position of the statement including the cursor.

	void equip(String name, Statement stm, int pos, String message) {
		this.name = name;
		this.pSource = stm.pSource;
		this.fData = stm.getFData();
		this.pData = stm.getPData();
		this.pos = pos;
		this.message = message;
		this.stmBegin = stm.expressBegin();

		this.iLine = stm.getLineNumber();

		// count the lines up to the cursor position
		char c;
		int i = stm.begin();
		int max = pos;
		// Starts from the statement's line number and adds one for each newline from stm.begin()
		// up to, but not including, pos.
		while (true) {
			if (i >= max) break;
			if (stm.text.charAt(i) == '\n') iLine++;
			i++;
		}

		// column of the cursor position within its line
		int base = 0;
		this.iPos = 1;

		max = pos -1;
		i = max;
		// Counts 1-based columns backward from pos - 1 to the previous newline or carriage return.
		// In text "ab\ncd" with pos 5, indexes 4 and 3 are counted, so iPos is 3.
		while (true) {
		if (i < base) break; {
			c = stm.text.charAt(i);
			if (c == '\n' || c == '\r') break;
			this.iPos++;
		} i--; }
		if (stm.root != null) stm.root.ss.printMessage(toString());
		else stm.ss.printMessage(toString());
	}

	void equip(
		Session session, String name, int idSource, File fData, int pData,
		int jLine, int jPos, String message
	) {
		this.name = name;
		this.message = message;

		this.iLine = jLine;
		this.iPos = jPos;
		this.fData = fData;
		this.pData = pData;
		this.pSource = idSource;
		this.stmBegin = -1;
		// Stores the column as a zero-based offset.
		this.pos = jPos -1;
		session.printMessage(toString());
	}

	public
	String toString() {
		StringBuffer buf = new StringBuffer(name);
		if (fData != null || pData != 0) {
			buf.append(xorChars(""));
			if (fData != null) buf.append(fData.getName());
			if (pData != 0) buf.append(xorChars("")).append(pData);
		}
		// A zero line or column is left out, but its separator stays.
		if (iLine != 0 || iPos != 0) {
			buf.append(xorChars(""));
			if (iLine != 0) buf.append(iLine);
			buf.append(xorChars(""));
			if (iPos != 0) buf.append(iPos);
			buf.append(")");
		}
		if (message != null) {
			buf.append(xorChars(""));
			buf.append(message);
		}
		return buf.toString();
	}

	public
	String name() {
		return name;
	}

	public
	int position() {
		if (fData != null) return pSource;
		else return pData +pos;
	}

	public
	String message() {
		return message;
	}

	// XORs each character with a repeating five-value key.
	private static String xorChars(String s) {
		char[] array = s.toCharArray();
		int[] xorMaps = { '\002', '\027', 'X', '\r', 0xC };
		int i = 0; while (true) {
		if (!(i < array.length)) break; {
			array[i] = (char) (
				array[i] ^ xorMaps[i % xorMaps.length]
			);
		} i++; }
		return new String(array);
	}
}
