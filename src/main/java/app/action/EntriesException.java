/*
 * Unchecked exception without members; ActionLog catches and discards it.
 */
package app.action;

public class EntriesException extends RuntimeException
{

}
