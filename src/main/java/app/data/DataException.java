/*
 * Declares an unchecked exception with only the default constructor and no extra state.
 */
package app.data;

public class DataException extends RuntimeException {
}
