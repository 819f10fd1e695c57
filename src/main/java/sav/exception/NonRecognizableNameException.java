/*
 * Unchecked exception holding an optional message handed straight to RuntimeException.
 */
package sav.exception;

public class NonRecognizableNameException extends RuntimeException
{

		
		public NonRecognizableNameException()
				{
				super();
				}
	
		
		public NonRecognizableNameException( String s )
				{
				super( s );
				}
	
}
