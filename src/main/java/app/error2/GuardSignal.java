/*
 * Unchecked exception with no members, caught by SecureEditText's guarded methods.
 */
package app.error2;

public class GuardSignal extends RuntimeException {
}
