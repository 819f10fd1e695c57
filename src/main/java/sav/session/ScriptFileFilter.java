/*
 * Accepts a directory entry by its file-name suffix alone, so ScriptReader's directory scans pick
 * up only matching files. The suffix comes from decode, and neither the directory nor owner
 * affects the test.
 */
package sav.session;

import java.io.File;
import java.io.FilenameFilter;

class ScriptFileFilter implements FilenameFilter {
    final ScriptReader owner;

    ScriptFileFilter(ScriptReader owner) {
        this.owner = owner;
    }

    public boolean accept(File dir, String fileName) {
        if (fileName.endsWith(decode("")))
            return true;
        return false;
    }

    /**
     * XORs each char with a key picked by its position modulo 5; the mapping is its own inverse
     * and keeps the length.
     */
    private static String decode(String s) {
        char[] c = s.toCharArray();
        int l = c.length;
        for (int i = 0; i < l; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 78;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c);
    }
}
