package sav.session;

/**
 * LineStatus that prints every n-th line number to standard output.
 */
public class ConsoleLineStatus extends LineStatus {

    public ConsoleLineStatus(int interval) {
        setLogInterval(interval);
    }

    public void println(String line) {
        System.out.println(line);
    }

    public void flush() {
        System.out.flush();
    }
}
