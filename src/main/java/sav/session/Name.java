/*
 * Converts names between a single-quoted form and a bare term, and tests whether a term is a
 * number.
 */
package sav.session;


public class Name {

	public static String toQuote( String name ) {
		if ( name == null ) return null;
		String str = name.trim();
		if ( ( str.startsWith( "'" ) && str.endsWith( "'" ) ) || ( str.startsWith( "\"" ) && str.endsWith( "\"" ) ) ) return str;
		// Trims to MAX_NAME_LENGTH − 2 characters (250 by default) so the two added quotes keep
		// the result at 252.
		if ( str.length() > PN.MAX_NAME_LENGTH - 2 ) str = str.substring( 0, PN.MAX_NAME_LENGTH - 2 );
		return "'" + str + "'";
  	}

	public static String toTerm( String name ) {
		if ( name == null ) return null;
		// Only single quotes are stripped, and only when something lies between them. A quoted
		// name is not trimmed, and "''" falls through to trim.
		if ( name.length() > 2 && name.startsWith( "'" ) && name.endsWith( "'" ) ) return name.substring( 1, name.length() - 1 );
		return name.trim();
  	}

	public static boolean isNumber( String term ) {
		// The result depends only on whether Session.cncn returns a non-null value.
		if ( Session.cncn( term ) != null ) return true;
		return false;
	}
}
