/*
 * Unchecked exception type that adds no fields, constructors or messages.
 */
package app.data;

@SuppressWarnings("serial")
public class ContentLimitException extends RuntimeException {
}
