/*
 * Unchecked exception type with no message, fields or extra behaviour.
 */
package app.error2;

public class LayoutFault extends RuntimeException { }
