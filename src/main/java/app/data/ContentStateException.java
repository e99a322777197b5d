package app.data;

/**
 * Unchecked exception with no fields, message or constructors of its own.
 */
@SuppressWarnings("serial")
public class ContentStateException extends RuntimeException {
}
