/*
 * Unchecked exception with no fields, message or extra constructors.
 */
package app.paging;

public class StateException extends RuntimeException {
}
