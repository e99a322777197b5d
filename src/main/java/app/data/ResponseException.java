/*
 * Unchecked exception that adds no message, cause or fields.
 */
package app.data;

public class ResponseException extends RuntimeException {
}
