/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package app.data;

public class OfferFrictionException extends RuntimeException {
}
