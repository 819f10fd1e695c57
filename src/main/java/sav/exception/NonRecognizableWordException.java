/*
 * Unchecked exception; each constructor forwards its optional message to RuntimeException.
 */
package sav.exception;

public class NonRecognizableWordException extends RuntimeException
{

		
		public NonRecognizableWordException()
				{
				super();
				}
	
		
		public NonRecognizableWordException( String s )
				{
				super( s );
				}
	
}
