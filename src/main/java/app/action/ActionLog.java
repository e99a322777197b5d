/*
 * Collects log text in a static, process-wide list; addEntry appends each string in call order,
 * duplicates included.
 */
package app.action;

import java.util.ArrayList;

public class ActionLog
{
    private static ArrayList<String> entries;

    static {
        try {
            ActionLog.entries = new ArrayList<String>();
        }
        catch (EntriesException ex) {}
    }

    public static void addEntry(final String entry) {
        try {
            ActionLog.entries.add(entry);
        }
        catch (EntriesException ex) {}
    }
}
