/*
 * Unchecked exception carrying no data; the fetcher catches it and reports failure instead.
 */
package app.client;

public class ConfigException extends RuntimeException {
}
