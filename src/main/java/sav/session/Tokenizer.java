package sav.session;

import java.util.NoSuchElementException;

class Tokenizer {
	String text;
	int length;
	int pos, start, kind = -1, variant; 
	
	/**
	 * Token kinds.
	 */
	static final int INVALID = 42,	// characters below 0x20
		LOW_RANGE = 43,				// other characters below 0x400
		MID_RANGE = 44,			// other characters below 0x8000
		HIGH_RANGE = 45,			// all remaining characters
		NAME = 35,					// 0x20-0x3F
		IDENTIFIER = 38,			// 0x40-0x5F
		IDENTIFIER2 = 39,			// 0x60-0x7F
		IDENTIFIERCYR = 41,			// а-я (Cyrillic small letters)
		IDENTIFIER2CYR = 40,		// А-Я (Cyrillic capital letters)
		DOLLAR = 34,				// leading '$' when the variant is DOLLAR
		APOSTROPHE = 36;			// leading '\'' when the variant is APOSTROPHE

	Tokenizer(String text, int variant) {
		this.text = text;
		this.variant = variant;
		length = text.length();
	}
	
	private static String unscramble(String input) {
		char[] chars = input.toCharArray();
        int l = chars.length
        , ch, i = 0;
        for ( ; i < l ; i++) {
        	ch = chars[i];
			switch (i % 5) {
			case 1:
				ch ^= 'D';
				break;
			case 2:
				ch ^= 'G';
				break;
			case 3:
				ch ^= ';';
				break;
			case 0:
				ch ^= '+';
				break;
			default:
				ch ^= '~';
			}
			chars[i] = (char) ch;
    	}
        return new String(chars);
	}

	int next() {
		// advances to the next token in the input stream and sets `start`, `pos`, and `kind` accordingly
		
		if (pos==length) {
			throw new NoSuchElementException(unscramble("")+pos+unscramble("")+text);
		}
		int ch;
		kind = -1;
		start = pos;
		ch = text.charAt(pos++);
		if (pos==1) {	// the first character may form a token of its own, depending on the variant
			if (ch=='$' && variant == DOLLAR) {
				kind = DOLLAR;
				return kind;
			}
			else if (ch=='\'' && variant == APOSTROPHE) {
				kind = APOSTROPHE;
				return kind;
			}
		}
		if (ch>=32 && ch<=63) {
			kind = NAME;
			do {
				if (pos<length) {
					ch=text.charAt(pos);
				}
				else {
					break;
				}
				if (ch>=32 && ch<=63) {
					pos++;
				}
				else {
					break;
				}
			} while (true);
			return kind;
		}
		if (ch>=96 && ch<=127) {
			kind = IDENTIFIER2;
			do {
				if (pos<length) {
					ch=text.charAt(pos);
				}
				else {
					break;
				}
				if (ch>=96 && ch<=127) {
					pos++;
				}
				else {
					break;
				}
			} while (true);
			return kind;
		}
		if (ch>=64 && ch<=95) {
			kind = IDENTIFIER;
			do {
				if (pos<length) {
					ch=text.charAt(pos);
				}
				else {
					break;
				}
				if (ch>=64 && ch<=95) {
					pos++;
				}
				else {
					break;
				}
			} while (true);
			return kind;
		}
		if (ch>=1072 && ch<=1103) {
			kind = IDENTIFIERCYR;
			do {
				if (pos<length) {
					ch=text.charAt(pos);
				}
				else {
					break;
				}
				if (ch>=1072 && ch<=1103) {
					pos++;
				}
				else {
					break;
				}
			} while (true);
			return kind;
		}
		if (ch>=1040 && ch<=1071) {
			kind = IDENTIFIER2CYR;
			do {
				if (pos<length) {
					ch=text.charAt(pos);
				}
				else {
					break;
				}
				if (ch>=1040 && ch<=1071) {
					pos++;
				}
				else {
					break;
				}
			} while (true);
			return kind;
		}
		if ((ch & 0xFFFFFFE0) == 0) {
			kind = INVALID;
		}
		else if ((ch & 0xFFFFFC00) == 0) {
			kind = LOW_RANGE;
		}
		else if ((ch & 0xFFFF8000) == 0) {
			kind = MID_RANGE;
		}
		else  {
			kind = HIGH_RANGE;
		}
		// extend the token while the following characters fall into the same class
		do {
			if (pos<length) {
				ch=text.charAt(pos);
			}
			else {
				break;
			}
			if ((ch>=32 && ch<=127) || (ch>=1040 && ch<=1103)) {
				break;
			}
			else {
				int kind0;
				if ((ch & 0xFFFFFFE0) == 0) {
					kind0 = INVALID;
				}
				else if ((ch & 0xFFFFFC00) == 0) {
					kind0 = LOW_RANGE;
				}
				else if ((ch & 0xFFFF8000) == 0) {
					kind0 = MID_RANGE;
				}
				else {
					kind0 = HIGH_RANGE;
				}
				if (kind0==kind) {
					pos++;
				}
				else {
					break;
				}
			}
		} while (true);
		return kind;
	}

	boolean hasMore() {
		return pos<length;
	}

	Object nextToken() {
		next();
		return text.substring(start, pos);
	}

	public String toString() {
		if (pos==0 && length==text.length()) {	// nothing consumed yet
			return text;
		}
		else {	// remaining text
			return text.substring(pos, length);
		}
	}
}
