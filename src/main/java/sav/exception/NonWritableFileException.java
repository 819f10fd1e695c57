/*
 * Checked IOException subtype with an optional message; callers must catch or declare it.
 */
package sav.exception;

import java.io.IOException;

public class NonWritableFileException extends IOException
{

		
		public NonWritableFileException()
				{
				super();
				}
	
		
		public NonWritableFileException( String s )
				{
				super( s );
				}
	
}
