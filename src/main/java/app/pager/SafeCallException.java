/*
 * Unchecked exception caught and ignored by the pager and fragment code.
 */
package app.pager;

public class SafeCallException extends RuntimeException {

}
