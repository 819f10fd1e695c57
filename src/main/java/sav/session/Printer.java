/*
 * Contract for a line sink that can also be flushed.
 */
package sav.session;


public interface Printer {
	public void println( String line );
	public void flush();
}
