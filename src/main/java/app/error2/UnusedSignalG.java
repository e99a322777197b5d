/*
 * Marker exception type; all behavior comes unchanged from RuntimeException.
 */
package app.error2;

public class UnusedSignalG extends RuntimeException {
}
