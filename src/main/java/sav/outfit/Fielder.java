/*
 * Splits a text into trimmed fields at a delimiter, stepping over white space, comments between
 * comment0 and comment1, and quoted strings, so delimiters inside them do not split a field. An
 * instance keeps a cursor pos that hasNext, nextPos and next advance. The comment marks and
 * skipFlag are static, shared by every instance and by the static helpers that scan a string
 * without a cursor.
 */
package sav.outfit;

import java.util.StringTokenizer;
import java.util.Vector;

/**
	a returned field has no surrounding white-space (space, \n, \t),
	it is trim(field-value).

	a comment-group begins with comment0 and ends with comment1;
	PASS_COMMENT makes the static methods pass comments.

	a body can be accessed by an iterator method fields()
	one by one partwise.
*/
public class Fielder {
	public static final String DEVS = "";
	/**
	 * Static, so setComment on any instance changes the marks for all instances and the static
	 * methods.
	 */
	static char comment0 = '<', comment1 = '>';
	static char DELIMITER = ';';
	String text;
	int length;
	int pos;
	char delimiter;
	public int nl = -1;	// position of the first newline passed, -1 if none
	public boolean passComment = true;
	static boolean skipFlag;

	public Fielder(String txt) {
		this(txt, 0, DELIMITER);
	}
	public Fielder(String txt, int spos) {
		this(txt, spos, DELIMITER);
	}
		// a white-space delimiter makes fields separated by white space
	public Fielder(String txt, char splitter) {
		this(txt, 0, splitter);
	}
	public Fielder(String txt, int spos, char splitter) {
		text = txt;
		pos = spos;
		length = txt.length();
		delimiter = splitter;
	}
	/**
	 * delimiter stays 0 here, so nextPos takes the space-delimited path, where any control
	 * character, such as a newline, ends a field.
	 */
	public Fielder(String txt, int spos, int length) {
		text = txt;
		pos = spos;
		this.length = length;
	}
	public void setComment(char com0, char com1) { comment0 = com0; comment1 = com1; }
	public void init() { pos = 0; }
	public int passSpace() {
		pos = passSpace(pos);
		return pos;
	}
	int passSpace(int p) {
		int len = length;
		char c = 0;
		// The recursive call after a comment resets nl again, so nl reports only a newline found
		// after the last skipped comment.
		nl = -1;
		for (; p < len; ++p) { 
			c = text.charAt(p);
			if(c == 0x0a && nl < 0) nl = p; 
			if(c <= ' ' || c == 0xa0) continue;
			break;
		}
		if(p == length || c != comment0)
			return p;

		if(passComment) {
			p = passComment(text, p, comment1);
			return passSpace(p); // pass a comment only
		}

		return p;
	}
	public int passComment(int p, char endMark) {
		nl = -1;
	char c;
		for(++p; p < length; ) { 
			c = text.charAt(p);
			if(c == 0x0a && nl < 0) nl = p; 
			if(c == endMark) {
				return ++p;
			} else
			if(c == '\'' || c == '"') {
				int q = passQuote(text, p, c);
				// An unclosed quote is not stepped over, so the end mark can still be found inside
				// it.
				if(q < length) { p = q; continue; }
			}
			++p;
		}
		return p;
	}

	public boolean hasNext() {
		int p = passSpace(pos);
		if(p != pos) pos = p;
		if(pos < length) return true; 
		return false; 
	}
	public int nextPos() {
	char c;
		if(pos >= length) 
			throw new IndexOutOfBoundsException(decodeString("") + pos + decodeString("") + text);

		// A delimiter at or below a space, such as tab or newline, uses space splitting, where
		// comments inside a field are not skipped.
		if(delimiter <= ' ') return nextSpaceDelimitedPos();
		for(pos = passSpace(pos); pos < length; ) {
			c = text.charAt(pos);
			if(c == delimiter)
				return ++pos; 
			if(c == comment0 && passComment) {
				pos = passComment(text, pos, comment1); 
			} else
			if(c == '"' || c == '\'') {
				pos = passQuote(text, pos, c); 
				if(skipFlag) pos++;
			}
			else 
				pos++;
				
			pos = passSpace(pos);
		}
		return pos; // without separator
	}
	int nextSpaceDelimitedPos() { // field is separated by Space
		for(pos = passSpace(pos); pos < length; ) {
			char c = text.charAt(pos);
			// With a control-character delimiter, any control character, not only the delimiter,
			// ends the field.
			if(delimiter < ' ' && c < ' ')
				return ++pos;
			
			if(c == delimiter)
				return ++pos;

			if(c == '"' || c == '\'') {
				pos = passQuote(text, pos, c); 
				continue;
			}
			++pos;
		}
		return pos; // without separator
	}
	public String next() {
		// start is taken before white space is skipped, so call hasNext first; otherwise a leading
		// comment stays in the field, since trim removes only white space. Example: in "a; b" the
		// first call gets pend 2, sees ';' at 1 and returns "a"; the second gets pend 4 and
		// returns "b".
		int start = pos;
		int pend = nextPos();
		String fld;
		if(pend <= length && text.charAt(pend - 1) == delimiter) {
			fld = text.substring(start, pend - 1);
			if(skipFlag) {
				fld = text.substring(start, pend);
			}
		} else {
			fld = text.substring(start, pend);
		}
		return fld.trim();
	}
	public String nextField() {
		return next();
	}	
	public Vector fields() {
		Vector v = new Vector();
		do {
			if(hasNext()) v.add(next());
			else break;
		} while(true || !skipFlag);

		// Rewinds to 0, not to the constructor's start position, so a second call rereads the
		// whole text.
		init();
		return v;
	}

	public static int passSpace(String txt, int p) {
	char c = 0;
		for(int len = txt.length(); p < len; ++p) { 
			c = txt.charAt(p);
			if(c <= ' ' || c == 0xa0) 
				continue;
			break;
		}
		if(p == txt.length()) return p;
		if(c != comment0)
			return p;

		if(PASS_COMMENT) {
			p = passComment(txt, p, comment1);
			return passSpace(txt, p);
		}

		return p;
	}
		// returns the position after the closing mark, or the text length
	public static int passQuote(String txt, int p, char marks) {
		int len = txt.length();
		for(++p; p < len; ) {
			// No escape character is recognized: "'ab'c" from 0 gives 4, just after the closing
			// quote.
			if(txt.charAt(p++) == marks) break;
		}
		return p;
	}
	public static int passComment(String txt, int p, char co1) {
	char c;
	int len = txt.length();
		for(++p; p < len; ) { 
			c = txt.charAt(p);
			if(c == co1) {
				return ++p;
			} else
			if(c == '\'' || c == '"') {
				int q = passQuote(txt, p, c);
				if(q < len) { p = q; continue; }
			}
			++p;
		}
		return p;
	}
	public static boolean PASS_COMMENT = true;

	public static int passTerm(String txt, int p) {
		int len = txt.length();
		char c;
		if(p >= len) return p;
		c = txt.charAt(p);
		if(c == ' ') return p;
		for(;;) {
			// A term ends before any control character or any character in the decodeString set;
			// at a quote it ends just after the closing mark.
			if(decodeString("").indexOf(c) >= 0 || c < 32) return p;
			if(c == '"' || c == '\'') {
				return passQuote(txt, p, c);
			}
			if(++p == len) return p;
			c = txt.charAt(p);
		}
	}
	public static String shrinkSpace(String txt) {
		int p = 0;
		int len = txt.length();
		StringBuffer str = new StringBuffer(len);
		char c;
		int pend = 0;
		do {
			if(p >= len) break;
			c = txt.charAt(p);
			// White space outside terms and quotes is dropped, not collapsed, so neighbouring
			// terms join directly.
			if(c <= ' ') {
				++p;
				continue;
			}

			if(PASS_COMMENT && c == comment0) {
				p = passComment(txt, p, comment1);
				continue;
			}
			pend = passTerm(txt, p);
			if(pend > p) {
				str.append(txt.substring(p, pend));
				p = pend;
				continue;
			}
			str.append(c);
			++p;
		} while(!skipFlag);

		return str.toString();
	}
	public static String shrink(String txt) {
		// Runs of white space collapse to one space and the ends are trimmed, so " a   b " becomes
		// "a b"; input with no tokens gives "".
		StringTokenizer stk = new StringTokenizer(txt); 
		StringBuffer sb = null;
		boolean first = true;
		do {
			if(!stk.hasMoreTokens()) break;
			if(first) {
				first = false;
				sb = new StringBuffer(stk.nextToken());
				continue;
			}
			sb.append(" ").append(stk.nextToken());
		} while(!skipFlag);

		if(sb == null) return "";
		else
		return sb.toString();
	}

	private static String decodeString(String encoded) {
		// XORs each character with one of five keys chosen by its index modulo 5, keeping the
		// length.
		char[] data = encoded.toCharArray();
		int length = data.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
				case 0: data[i] ^= 104;
					break;
				case 1: data[i] ^= 30;
					break;
				case 2: data[i] ^= 106;
					break;
				case 3: data[i] ^= 22;
					break;
				default: data[i] ^= 38;
			}
		}
		return new String(data);
	}
}
