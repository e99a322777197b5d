package app.error2;

/**
 * Only caught, never thrown. Unchecked, so callers need not declare it; it carries no message.
 */
public class UnusedTabSignal extends RuntimeException {
}
