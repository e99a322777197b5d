/*
 * Unchecked exception that adds no members to RuntimeException.
 */
package app.error;

public class RequestException extends RuntimeException {
}
