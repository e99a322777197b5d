/*
 * Empty unchecked exception type; throwing it needs no throws clause.
 */
package app.error2;

public class UnusedSignalF0 extends RuntimeException {
}
