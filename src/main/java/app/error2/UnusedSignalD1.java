/*
 * RuntimeException subclass with no members; it differs only by type.
 */
package app.error2;

public class UnusedSignalD1 extends RuntimeException {
}
