/*
 * Holds a numbered or free-text status line and sends it to the abstract println only every
 * logInterval-th update. clear prints any pending status that was held back and then flushes.
 */
package sav.session;

import java.util.Date;


public abstract class LineStatus extends Status {
	String info = "";
	int number;
	int logInterval = 1;
	int count = 0;

  public abstract void println( String line );
  public abstract void flush();
  public void setLogInterval( int interv ) { logInterval = interv; }
	public void setInfo( String info ) { this.info = info; }
	/**
	 * The printed text is info followed by the number, so info "row " and item 5 give "row 5".
	 */
	public void set( int item ) { 
		number = item; 
		set( info + number );
	}
	/**
	 * With logInterval 3, the first two calls only store content and raise count. The third prints
	 * and resets count to 0. An interval of 0 or less prints on every call.
	 */
	public void set( String status ) { 
		content = status; date = new Date(); 
		if ( ++count >= logInterval ) {
			if ( useDate ) {
				println( date + unmask( "" ) + content );
				if ( Flags.active ) println( content );
			}
			else println( content );
			count = 0;
		}
	}
	public int getNumber() { return number; }
  /**
   * A positive count means the latest status was stored but never printed, so it is printed before
   * flushing and resetting.
   */
  public void clear() { if ( count > 0 ) { if ( useDate ) { println( date + unmask( "" ) + content ); if ( Flags.active ) println( content ); } else println( content ); } flush(); content = null; number = 0; count = 0; }   

	// XOR-unmasks a stored string with a five-value key
	private static String unmask( String s ) {
		char[] cs = s.toCharArray();
		for ( int i = 0; i < cs.length; i++ ) {
			int key;
			switch ( i % 5 ) {
				case 0: key = 31; break;
				case 1: key = 46; break;
				case 2: key = 20; break;
				case 3: key = 127; break;
				default: key = 112; break;
			}
			cs[ i ] = (char)( cs[ i ] ^ key );
		}
		return new String( cs );
	}
}
