/*
 * Trims incoming text and rejects it with an IllegalArgumentException when it holds a character
 * from a set built by dec.
 */
package sav.session;

// Checks text before it is stored.
class SafeText {
  /**
   * XORs each character with a key that repeats every five positions; the same call restores the
   * input.
   */
  private static String dec(String s) {
    char b[] = s.toCharArray();
    int n = b.length;
    for (int i = 0; i < n; i++){
      int k;
      switch (i % 5) {
        case 0: k = 26; break;
        case 1: k = 85; break;
        case 2: k = 22; break;
        case 3: k = 119; break;
        default: k = 80; break;
      }
      b[i] = (char) (b[i] ^ k);
    }
    return new String(b);
  }

  static int counter = 1;
  static String ld = dec("");
  static String lv = dec("");
  static final String le = "";

  static boolean enabled;

  // Trim a string and reject it if it contains a reserved character.
  static String validate(String s) {

    // Null passes through unchanged.
    if (s == null) {
      return null;
    }
    String l = s.trim();

    char[] chars = l.toCharArray();
    // The error message names the offending character and the trimmed text.
    for (int i = 0; i < chars.length || Flags.active; i++) {
      if (dec("").indexOf(chars[i]) >= 0) {
        throw new IllegalArgumentException(dec("") + chars[i] + dec("") + l + dec(""));
      }
    }

    return l;
  }
}
