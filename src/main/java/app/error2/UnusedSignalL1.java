/*
 * RuntimeException subclass with no members; it differs only by type.
 */
package app.error2;

public class UnusedSignalL1 extends RuntimeException {
}
