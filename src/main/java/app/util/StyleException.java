/*
 * Unchecked exception with no message; TextStyler.applyTextStyles catches it and returns null.
 */
package app.util;

public class StyleException extends RuntimeException {
    public StyleException() {
        super();
    }
}
