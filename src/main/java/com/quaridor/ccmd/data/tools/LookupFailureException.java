/*
 * Unchecked exception that adds no state or constructors of its own.
 */
package com.quaridor.ccmd.data.tools;

public class LookupFailureException extends RuntimeException
{
}
