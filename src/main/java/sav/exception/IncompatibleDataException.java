/*
 * Unchecked exception with an optional message, passed unchanged to RuntimeException.
 */
package sav.exception;

public class IncompatibleDataException extends RuntimeException
{

		
		public IncompatibleDataException()
				{
				super();
				}
	
		
		public IncompatibleDataException( String s )
				{
				super( s );
				}
	
}
