/*
 * Unchecked exception with an optional message delegated to RuntimeException.
 */
package sav.exception;

public class POException extends RuntimeException
{

		
		public POException()
				{
				super();
				}
	
		
		public POException( String s )
				{
				super( s );
				}
	
}
