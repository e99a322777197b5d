/*
 * Mutable holder for one public string field that starts empty, not null.
 */
package com.quaridor.ccmd.data.tools;

public class TextHolder
{
    public String text = "";
}
