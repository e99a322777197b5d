/*
 * Unchecked exception subclass that adds no fields, constructors or methods.
 */
package app.error2;

public class UnusedSignalH0 extends RuntimeException {
}
