/*
 * Unchecked exception subclass that adds no fields, constructors or methods.
 */
package app.error2;

public class UnusedSignalE1 extends RuntimeException {
}
