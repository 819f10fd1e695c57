package sav.session;

import java.util.Date;

/**
 * Выводит вызовом {@link #println(String)}
 * текстовое описание, например сообщение об ошибке,
 * и слежит за текущим содержимым.
 */
public abstract class Status implements Printer {

    /**
     * Выводить ли дату вместе с сообщением.
     */
    boolean useDate;
    Date date;

    /**
     * Текущее содержимое
     */
    protected String content;

    public void useDate(boolean u) {
        useDate = u;
    }

    /**
     * Дата вывода последнего сообщения
     */
    public Date date() {
        return date;
    }

    /**
     * Выводит сообщение и сохраняет как текущее содержимое.
     */
    public void set(String mes) {
        content = mes;
        date = new Date();
        if (useDate) {
            println(date + decode("") + content);
        } else {
            println(content);
        }
    }

    /**
     * Возвращает текущее содержимое
     */
    public String get() {
        return content;
    }

    /**
     * Стирает текущее содержимое
     */
    public void clear() {
        flush();
        content = null;
    }

    public abstract void println(String message);
    public abstract void flush();

    /**
     * Восстанавливает закодированную строку.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 94; break;
            case 1: key = 7; break;
            case 2: key = 61; break;
            case 3: key = 26; break;
            default: key = 120; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}
