/*
 * Unchecked exception whose two constructors forward an optional message to RuntimeException.
 */
package sav.exception;

public class NewVersionException extends RuntimeException
{

		public NewVersionException()
				{
				super();
				}

		public NewVersionException( String s )
				{
				super( s );
				}

}
