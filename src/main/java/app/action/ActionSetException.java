/*
 * Unchecked exception without members; ActionDispatcher.applyTo catches and discards it.
 */
package app.action;

public class ActionSetException extends RuntimeException
{

}
