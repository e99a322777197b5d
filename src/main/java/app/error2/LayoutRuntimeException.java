/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message.
 */
package app.error2;

public class LayoutRuntimeException extends RuntimeException {
}
