/*
 * Unchecked exception subclass that adds no fields, constructors or methods.
 */
package app.error2;

public class UnusedSignalK0 extends RuntimeException {
}
