/*
 * Unchecked exception type with no fields or messages of its own.
 */
package ui.popup;

public class ViewStateException extends RuntimeException {
}
