package sav.session;

import java.io.PrintWriter;

/**
 * Printer over a PrintWriter; flushes but never closes the writer.
 */
class WPrinter implements Printer {
	PrintWriter out;

	WPrinter(PrintWriter out) {
		this.out = out;
	}

	public void println(String line) {
		out.println(line);
	}

	public void flush() {
		out.flush();
	}
}
