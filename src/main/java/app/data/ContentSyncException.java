package app.data;

/**
 * Unchecked exception with no fields, message or constructors of its own.
 */
@SuppressWarnings("serial")
public class ContentSyncException extends RuntimeException {
}
