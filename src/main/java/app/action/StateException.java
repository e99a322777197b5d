/*
 * Unchecked exception type that declares no fields, constructors or methods.
 */
package app.action;

public class StateException extends RuntimeException
{

}
