/*
 * Unchecked exception whose constructors forward an optional message to RuntimeException.
 */
package sav.exception;

public class OldVersionException extends RuntimeException
{

		public OldVersionException()
				{
				super();
				}

		public OldVersionException( String s )
				{
				super( s );
				}

}
