package app.error2;

/**
 * Caught around the action handlers' service calls; nothing in the repo throws it. Unchecked,
 * so the handlers' methods need not declare it.
 */
public class ServiceException extends RuntimeException {
}
