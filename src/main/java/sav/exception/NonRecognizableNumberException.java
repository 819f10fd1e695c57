/*
 * Unchecked exception with an optional message for RuntimeException.
 */
package sav.exception;

public class NonRecognizableNumberException extends RuntimeException
{

		/**
		 * Static, so one value is shared class-wide; it defaults to zero.
		 */
		static int lastNumber;

		public NonRecognizableNumberException()
				{
				super();
				}

		public NonRecognizableNumberException( String s )
				{
				super( s );
				}

}
