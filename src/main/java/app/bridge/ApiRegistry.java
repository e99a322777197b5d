package app.bridge;

/**
 * Only caught, never thrown. Unchecked, so callers need not declare it; it carries no message.
 */
public class ApiRegistry extends RuntimeException {
}
