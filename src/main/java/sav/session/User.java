/*
 * Holds a user's name, password and access level, and converts between access levels and text.
 * Levels are ordered integers from NONE to ADMIN, with two negative values below them; a new User
 * starts at NONAME until access(int) sets a level. The static access(String) matches a lowercased
 * name by prefix against decoded strings, and role, mode and mark map a level back to a string or
 * a letter.
 */
package sav.session;

import java.util.Hashtable;

/**
 * Пользователь.
 */
public class User {

    /**
     * NONAME is the starting access of every User; role and mode return null for both negative
     * values, and mark returns 'N'.
     */
    public static final int NONAME = -2;    /* не выбрано имя */
    public static final int NOPASSW = -1;   /* нет пароля */
    public static final int NONE = 0;

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int EDIT = 3;
    public static final int MANAG = 4;
    public static final int ADMIN = 5;

    String name;
    String password;
    int access = NONAME;
    public String service = "";
    public Hashtable context = new Hashtable();

    Session ss;

    /**
     * A null name or password is stored as an empty string, and access stays NONAME.
     */
    public User(String name, String passw) {
        if (name == null) {
            name = "";
        }
        if (passw == null) {
            passw = "";
        }
        this.name = name;
        this.password = passw;
    }

    public User() {
        name = "";
        password = "";
    }

    /**
     *  Переинициализация, повторное использование.
     */
    public void init(String name, String passw) {
        // Applies the same null handling as the constructor, but leaves access, service and
        // context as they are.
        if (name == null) {
            name = "";
        }
        if (passw == null) {
            passw = "";
        }
        this.name = name;
        this.password = passw;
    }

    public String name() {
        return name;
    }
    public String password() {
        return password;
    }
    public int access() {
        return access;
    }

    /** Устанавливает уровень доступа.
     */
    public int access(int i) {
        // Any int is stored and returned as given, with no range check.
        access = i;
        return i;
    }
    public String role() {
        return role(access());
    }

    /** Определить по именовке
     */
    public static int access(String Name) {

        // A null name gives NONE; otherwise the first matching prefix in the order below wins, so
        // the NONE prefix is tested before all others.
        if (Name == null) {
            return NONE;
        }

        String name = Name.toLowerCase();
    if (name.startsWith(decode(""))) return NONE;

    if (name.startsWith(decode(""))) return READ;
    if (name.startsWith(decode(""))) return WRITE;
    if (name.startsWith(decode(""))) return EDIT;
    if (name.startsWith(decode(""))) return MANAG;
    if (name.startsWith(decode(""))) return ADMIN;

        // A name that matches no prefix also gets NONE.
        return NONE;
    }
    /**
     * Мнемонический роли
     */
    public static String role(int n) {
        // Levels outside NONE to ADMIN give null, and role() passes that null through.
        switch (n) {
        case NONE  : return decode("");
        case READ  : return decode("");
        case WRITE : return decode("");
        case EDIT  : return decode("");
        case MANAG : return decode("");
        case ADMIN : return decode("");
        }
        return null;
    }
    /**
     * Доступ.
     */
    public static String mode(int n) {
        switch (n) {
        case NONE  : return decode("");
        case READ  : return decode("");
        case WRITE : return decode("");
        case EDIT  : return decode("");
        case MANAG : return decode("");
        case ADMIN : return decode("");
        }
        return null;
    }

    public static char mark(int n) {
        switch (n) {
        case NONE  : return 'N';
        case READ  : return 'R';
        case WRITE : return 'W';
        case EDIT  : return 'E';
        case MANAG : return 'M';
        case ADMIN : return 'A';
        }
        // Unlike role and mode, unknown levels fall back to 'N' rather than null.
        return 'N';
    }

    /**
     * Восстанавливает закодированную строку.
     */
    private static String decode(String s) {
        // XORs each character with one of five keys chosen by its index modulo 5, so applying it
        // twice restores the input.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 16; break;
            case 1: key = 97; break;
            case 2: key = 81; break;
            case 3: key = 43; break;
            default: key = 72; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}
