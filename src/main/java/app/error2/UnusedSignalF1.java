/*
 * RuntimeException subclass with no members; it differs only by type.
 */
package app.error2;

public class UnusedSignalF1 extends RuntimeException {
}
