/*
 * Unchecked exception that adds no state or constructors of its own.
 */
package com.quaridor.ccmd.data.content;

public class ContentException extends RuntimeException
{
}
