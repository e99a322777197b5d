package common;

/**
 * Only caught, never thrown. Unchecked, so callers need not declare it; it carries no message.
 */
public class UnusedSignalException extends RuntimeException {
}
