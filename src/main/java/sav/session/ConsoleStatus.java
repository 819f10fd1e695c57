package sav.session;

/**
 * Status that prints to standard output.
 */
public class ConsoleStatus extends Status {

    public void println(String message) {
        System.out.println(message);
    }

    public void flush() {
        System.out.flush();
    }
}
