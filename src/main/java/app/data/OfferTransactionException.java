package app.data;

/**
 * Unchecked exception; callers are not forced to declare or handle it.
 */
public class OfferTransactionException extends RuntimeException {
}
