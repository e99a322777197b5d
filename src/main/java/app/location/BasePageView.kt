package app.location

/**
 * Only caught, never thrown. Unchecked, so callers need not declare it; it carries no message.
 */
class BasePageView : RuntimeException()
