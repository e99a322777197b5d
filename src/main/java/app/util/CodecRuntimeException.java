/*
 * An unchecked exception type that adds no fields, constructors or behavior of its own.
 */
package app.util;

public class CodecRuntimeException extends RuntimeException {
}
