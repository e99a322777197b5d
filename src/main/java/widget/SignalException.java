package widget;

/**
 * Only caught, never thrown. Unchecked, so callers need not declare it; it carries no message.
 */
public class SignalException extends RuntimeException {
}
