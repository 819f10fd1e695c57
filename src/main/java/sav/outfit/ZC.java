/*
 * Static text helpers for term lists. vector splits a string on a separator, semicolon by default,
 * and drops any term that isSpecific marks as a dollar name. isSpecific, isDesignation and
 * isClassName classify single terms, and classValue extracts the part of a term that follows a
 * class prefix.
 */
package sav.outfit;

import java.util.Vector;

public class ZC {
    public static final String SPECIAL = "";
    public static final String KEYS = "";

    public static final int ATV = 0;
    public static final int ATR = 1;
    public static final int ATQ = 2;
    public static final int ATO = 3;

    public static Vector vector(String text) {
        return vector(text, ';');
    }

    public static Vector vector(String text, char sep) {
        Vector v = new Vector();
        if (text == null)
            return v;

        String term;
        for (Fielder ff = new Fielder(text, sep); ; ) {
            if (!ff.hasNext())
                break;
            term = ff.next();
            // Terms are trimmed for every separator except a space, since with a space the padding
            // is the separator itself.
            if (sep != ' ')
                term = term.trim();
            // Dollar-name terms are filtered out, so "a; $x ;b" yields a and b.
            if (isSpecific(term))
                continue;
            v.addElement(term);
        }
        return v;
    }

    public static boolean isSpecific(String text) {
        // True only for a dollar sign followed by one or more ASCII letters: $abc is true, while
        // $, $a1 and abc are false.
        int len = text.length();
        if (len == 0)
            return false;
        if (text.charAt(0) != '$')
            return false;
        if (len == 1)
            return false;

        for (int k = 1; k < len; k++) {
            char x = text.charAt(k);
            if (((x >= 'A') && (x <= 'Z')) || ((x >= 'a') && (x <= 'z')))
                continue;
            return false;
        }
        return true;
    }

    public static boolean isDesignation(String text) {
        int len = text.length();
        if (len == 0)
            return false;

        char sep = text.charAt(0);
        // Only text whose first character sorts below '?' can pass, such as digits, quotes, '$'
        // and other low ASCII punctuation; any letter as the first character fails here.
        if (sep >= '?') // >
            return false;

        // Text of at least two characters wrapped in matching single or double quotes is accepted
        // without the checks below.
        if (((sep == '\'') || (sep == '"')) && (len > 1))
            if (text.charAt(len - 1) == sep)
                return true;

        // Otherwise any character listed in SPECIAL, or a dollar name starting anywhere inside, as
        // in 1$ab, rejects the text.
        for (int k = 0; k < len; k++) {
            char x = text.charAt(k);
            if (SPECIAL.indexOf(x) >= 0)
                return false;
            if ((x == '$') && isSpecific(text.substring(k, len)))
                return false;
        }
        return true;
    }

    public static boolean isClassName(String text, String className) {
        // True when the text is the class name, a colon, then anything: for Shape, both
        // Shape:round and Shape: are true, while Shape and Shapes:x are false.
        if (!text.startsWith(className))
            return false;
        int len = className.length();
        if (text.length() <= len)
            return false;
        if (text.charAt(len) != ':')
            return false;

        return true;
    }

    public static String classValue(String text, String className) {
        // Returns what follows the colon, such as round, or an empty string for Shape:, and null
        // when isClassName rejects the text.
        if (!isClassName(text, className))
            return null;

        return text.substring(className.length() + 1);
    }

    private static String decrypt(String tmp) {
        char v[] = tmp.toCharArray();
        for (int k = 0, l = v.length; k < l; k++) {
            int k5 = (k % 5);
            switch (k5) {
                case 0:
                    v[k] = (char) ((int) v[k] ^ 68);
                    break;
                case 1:
                    v[k] = (char) ((int) v[k] ^ 56);
                    break;
                case 2:
                    v[k] = (char) ((int) v[k] ^ 13);
                    break;
                case 3:
                    v[k] = (char) ((int) v[k] ^ 126);
                    break;
                default:
                    v[k] = (char) ((int) v[k] ^ 1);
            }
        }
        return new String(v);
    }

}
