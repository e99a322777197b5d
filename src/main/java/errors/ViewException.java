package errors;

/**
 * Only caught, never thrown. Unchecked, so callers need not declare it; it carries no message.
 */
public class ViewException extends RuntimeException {
}
