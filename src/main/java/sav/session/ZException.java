/*
 * Unchecked exception, so code that throws it needs no throws clause.
 */
package sav.session;

public
class ZException extends RuntimeException {
	public ZException() {
		super();
	}

	public ZException(String message) {
		super(message);
	}

}
