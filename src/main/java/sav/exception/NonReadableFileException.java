/*
 * Checked exception, being an IOException subtype, so methods throwing it must declare it; the
 * message is optional.
 */
package sav.exception;

import java.io.IOException;

public class NonReadableFileException extends IOException
{

		
		public NonReadableFileException()
				{
				super();
				}
	
		
		public NonReadableFileException( String s )
				{
				super( s );
				}
	
}
