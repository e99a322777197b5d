/*
 * Unchecked exception type that has no members of its own.
 */
package app.util;

public class StyleException2 extends RuntimeException {

}
