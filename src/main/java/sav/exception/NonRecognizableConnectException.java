/*
 * Unchecked exception with an optional message; both constructors only delegate to
 * RuntimeException.
 */
package sav.exception;

public class NonRecognizableConnectException extends RuntimeException
{

		
		public NonRecognizableConnectException()
				{
				super();
				}
	
		
		public NonRecognizableConnectException( String s )
				{
				super( s );
				}
	
}
