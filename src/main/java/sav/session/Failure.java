/*
 * Creates failure records and registers each in the failure lists of the statement or session it
 * concerns, mirroring the error records but using failList. Statement constructors equip the
 * record with the statement and an index. They then add it to the root statement and its session
 * when a root exists, and to the statement and its own session when there is no root or when
 * Flags.active is set. Session constructors add the record only to the session's failList.
 */
package sav.session;

import java.io.File;


public class Failure extends Warning {
	/**
	 * With a root present and Flags.active false, the return skips the statement's own failList
	 * and its session's list.
	 */
	Failure( Statement s, int indx ) { equip( unmask( "" ), s, indx, null ); if ( s.root != null ) { s.root.ss.failList.add( this ); s.root.failList.add( this ); if ( !Flags.active ) return; } s.ss.failList.add( this ); s.failList.add( this ); }
	Failure( Statement s, int indx, String arg ) { equip( unmask( "" ), s, indx, arg ); if ( s.root != null ) { s.root.ss.failList.add( this ); s.root.failList.add( this ); if ( !Flags.active ) return; } s.ss.failList.add( this ); s.failList.add( this ); }
	/**
	 * The kind is the exception text before the first colon and the argument is everything after
	 * it. For "java.io.IOException: disk full" they are "java.io.IOException" and " disk full".
	 * Text without a colon becomes the kind with a null argument.
	 */
	Failure( Exception e, Statement s, int indx ) { int p = e.toString().indexOf( ':' ); if ( p >= 0 ) { equip( e.toString().substring( 0, p ), s, indx, e.toString().substring( p + 1 ) ); if ( Flags.active ) equip( e.toString(), s, indx, null ); } else equip( e.toString(), s, indx, null ); if ( s.root != null ) { s.root.ss.failList.add( this ); s.root.failList.add( this ); if ( !Flags.active ) return; } s.ss.failList.add( this ); s.failList.add( this ); }
	Failure( Session ses, int from, int to, String arg ) { equip( ses, unmask( "" ), pSource, fData, pData, from, to, arg ); ses.failList.add( this ); }
	Failure( Session ses, Exception e, int from, int to ) { int p = e.toString().indexOf( ':' ); if ( p >= 0 ) { equip( ses, e.toString().substring( 0, p ), pSource, fData, pData, from, to, e.toString().substring( p + 1 ) ); if ( Flags.active ) equip( ses, e.toString(), pSource, fData, pData, from, to, null ); } else equip( ses, e.toString(), pSource, fData, pData, from, to, null ); ses.failList.add( this ); }
	/**
	 * Passes the file index, file, range and line straight to equip.
	 */
	Failure( Session ses, int idx, java.io.File file, int from, int to, int lin, String arg ) { equip( ses, unmask( "" ), idx, file, from, to, lin, arg ); ses.failList.add( this ); }
	Failure( Session ses, Exception e, int idx, java.io.File file, int from, int to, int lin ) { int p = e.toString().indexOf( ':' ); if ( p >= 0 ) { equip( ses, e.toString().substring( 0, p ), idx, file, from, to, lin, e.toString().substring( p + 1 ) ); if ( Flags.active ) equip( ses, e.toString(), idx, file, from, to, lin, null ); } else equip( ses, e.toString(), idx, file, from, to, lin, null ); ses.failList.add( this ); }

	// XOR-unmasks a stored string with a five-value key
	private static String unmask( String s ) {
		char[] cs = s.toCharArray();
		for ( int i = 0; i < cs.length; i++ ) {
			int key;
			// The key cycles with period five, so index 6 gets key 11. XOR with the same key
			// undoes itself.
			switch ( i % 5 ) {
				case 0: key = 86; break;
				case 1: key = 11; break;
				case 2: key = 74; break;
				case 3: key = 51; break;
				default: key = 22; break;
			}
			cs[ i ] = (char)( cs[ i ] ^ key );
		}
		return new String( cs );
	}
}
