/*
 * Unchecked exception with no message or cause, built by its only constructor.
 */
package app.util;

public class ValidationException extends RuntimeException {
    public ValidationException() {
        super();
    }
}
