/*
 * Bare RuntimeException subclass with only the implicit no-argument constructor.
 */
package app.error2;

public class UnusedSignalV0 extends RuntimeException {
}
