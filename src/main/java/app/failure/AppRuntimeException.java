/*
 * Unchecked exception that carries no message or cause.
 */
package app.failure;

public class AppRuntimeException extends RuntimeException {
	public AppRuntimeException() {
		super();
	}

}
