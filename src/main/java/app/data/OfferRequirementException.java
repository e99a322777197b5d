/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package app.data;

public class OfferRequirementException extends RuntimeException{
}
