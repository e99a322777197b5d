package app.data;

import android.text.TextUtils;

import app.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * This class handles values for all indexed data
 */

public class IndexedPathTracker {
    private static final String TAG = "d";

    private Stack<ContentListener> listeners = new Stack<>();

    // Keeps track of path indexes like [selected]
    public static Map<String, Integer> values = null;
    private static Map<String, Integer> indexes = null;
    private static Map<String, Integer> aliases = null;

    static {
        try {
            indexes = new HashMap<>();
            values = new HashMap<>();
            aliases = new HashMap<>();
        } catch (StoreException ex) {

        }
    }

    public static IndexedPathTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static IndexedPathTracker INSTANCE;
        static {
            try {
                INSTANCE = new IndexedPathTracker();
            } catch (StoreException ex) {

            }
        }
    }

    /**
     * Clears the indexes and aliases and drops the most recently added listener
     */
    public void restoreState() {
        // Values are kept; only indexes, aliases and the newest listener are dropped.
        indexes.clear();
        aliases.clear();
        if(listeners.size() > 0)
            listeners.pop();
    }

    public void removeIndex(String path) {
        try {
            indexes.remove(path);
        } catch (StoreException ex) {

        }
    }

    public void clearIndexes() {
        try {
            indexes.clear();
        } catch (StoreException ex) {

        }
    }

    /**
     * Removes a single index with the specified path from IndexedPathTracker.values
     * @param path A dot delimited path string
     */
    public void removeValue(String path) {
        if(!TextUtils.isEmpty(path)) {

            // Remove the value for the current path
            values.remove(path);

            // Notify listeners about the change
            notifyRemoved(path);
        }
    }

    /**
     * Removes all values whose path contains the specified path from IndexedPathTracker.values
     * @param path A dot delimited path string
     */
    public void removeValuesContaining(String path) {
        if(TextUtils.isEmpty(path)) return;

        for(Iterator<Map.Entry<String, Integer>> iter = values.entrySet().iterator(); iter.hasNext();) {
            // Matches any key containing path anywhere, not only as a prefix. Removing through the
            // iterator avoids a ConcurrentModificationException.
            if(iter.next().getKey().contains(path)) {
                iter.remove();
                // Listeners receive the argument path once for every removed entry, not the
                // removed key.
                notifyRemoved(path);
            }
        }
    }

    /**
     * Replaces a path containing indexed keys with values(if available) current indexed values
     * @param forPath A path containing indexed keys
     * @return A formatted path
     */
    public String formatPath(String forPath) {
        StringBuilder formattedBase = new StringBuilder();
        String path = forPath;
        if(TextUtils.isEmpty(path))
            return formattedBase.toString();

        String[] paths = path.split("\\.");
        for(int x = 0; x < paths.length; x++) {
            // A segment followed by ${selected} stays bare, so the result keeps the
            // "segment.${selected}" form that buildSelectedKey searches for.
            int addition = x + 1 < paths.length && paths[x + 1].contains("${selected}") ? 1 : 0;
            // Lookups use the single segment, not the whole path; with "members" at 0,
            // "members.memberID" becomes "members[0].memberID".
            String contentKey = formatIndexedKey(paths[x]);

            // If a content key is followed by a ${selected}, keep it without an index
            if(addition == 1)
                contentKey = paths[x];

            formattedBase.append(contentKey);
            if(x != paths.length - 1) formattedBase.append(".");
        }

        return formattedBase.toString();
    }

    /**
     * Replaces a path containing indexed keys with values(if available) current indexed values. The
     * last element of the path is left without an index
     * @param forPath A path containing indexed keys
     * @return A formatted path
     */
    public String formatSelectedPath(String forPath) {
        StringBuilder formattedBase = new StringBuilder();
        String path = forPath;
        if(TextUtils.isEmpty(path))
            return formattedBase.toString();

        String[] paths = path.split("\\.");
        for(int x = 0; x < paths.length; x++) {
            int addition = x + 1 < paths.length && paths[x + 1].contains("${selected}") ? 1 : 0;
            String contentKey = formatIndexedKey(paths[x]);

            // If a content key is followed by a ${selected}, keep it without an index
            if(addition == 1)
                contentKey = paths[x];

            // The last segment is always written without an index.
            formattedBase.append(x != paths.length - 1 ? contentKey : paths[x]);
            if(x != paths.length - 1) formattedBase.append(".");
        }

        return formattedBase.toString();
    }

    public String buildSelectedKey(String forPath) {
        String path = "";

        // Example key = parent.child.${selected}
        String selectedStringText = "[selected]";
        // The path must contain ".${selected}" after at least one character, or substring throws.
        // For "parent.child.${selected}", startIndex - 1 drops the dot, giving the key
        // "parent.child[selected]".
        int startIndex = forPath.indexOf("${selected}");
        String partialPath = forPath.substring(0, startIndex - 1);
        StringBuilder sb = new StringBuilder();
        sb.append(partialPath).append(selectedStringText);
        String pathKey = sb.toString();

        if(this.values.containsKey(pathKey)) {
            // Replace the .${selected} segment with the saved index
            StringBuilder pathPrefix = new StringBuilder();
            pathPrefix.append(partialPath).append(".${selected}");
            String pathPrefixString = pathPrefix.toString();

            sb = new StringBuilder();
            sb.append(partialPath).append("[");
            sb.append(values.get(pathKey));
            sb.append("]");

            // With 2 saved, "parent.child.${selected}" becomes "parent.child[2]". With nothing
            // saved, an empty string is returned.
            path = forPath.replace(pathPrefixString, sb.toString());
        }

        return path;
    }

    /**
     * This method wraps the index of the content key with square brackets e.g. identity must be converted to
     * identity[x]
     * @param contentKey A content key
     * @return A contentKey with square brackets around the index
     */
    public String formatIndexedKey(String contentKey) {
        String key = contentKey;
        if(indexes.containsKey(key)) {
            int index = indexes.get(contentKey);

            // Wrap this index in square brackets
            StringBuilder sb = new StringBuilder();
            sb.append(contentKey).append("[").append(index).append("]");
            key = sb.toString();
        }

        return key;
    }

    /**
     * Fetches the value associated with the key specified by the valuePath argument
     * @param valuePath The dot delimited path
     * @return The value of the indexed path in question
     */
    public String getValueText(String valuePath) {
        String savedIndex = "";

        // An absent key yields an empty string, which computeIndex treats as no saved index.
        if(this.values.containsKey(valuePath)) {
            int index = values.get(valuePath);
            StringBuilder text = new StringBuilder();
            savedIndex = text.append(index).toString();
        }

        return savedIndex;
    }

    /**
     * Notifies the listeners that content for the path was removed
     * @param path The dot delimited path
     */
    public void notifyChanged(String path) {
        try {
            notifyRemoved(path);
        }
        catch (StoreException ex) {

        }
    }

    public void checkListenersEmpty() {
        try {
            listeners.empty();
        }
        catch (StoreException ex) {

        }
    }

    public void notifyListeners(String path) {
        // A Stack iterates in insertion order, so the oldest listener is notified first; null
        // entries are skipped.
        for(ContentListener listener : listeners) {
            if(listener != null) {
                listener.onContentAdded(path);
            }
        }
    }
    public void notifyRemoved(String path) {
        try {
            for (ContentListener listener : listeners) {
                if (listener != null) {
                    listener.onContentRemoved(path);
                }
            }
        }
        catch (StoreException ex) {

        }
    }

    public void addListener(ContentListener contentListener) {
        try {
            listeners.add(contentListener);
        }
        catch (StoreException ex) {

        }
    }


    /**
     * Handles storage and update for values that are indexed in the path, e.g. members[0].memberID
     *
     * @param keyPath a dot delimited path to a contentKey
     * @param index   The current index of this path
     */
    public void setIndex(String keyPath, int index) {
        if (indexes.containsKey(keyPath))
            indexes.remove(keyPath);

        indexes.put(keyPath, index);
    }

    /**
     * Saves an indexed value using selectedPath as the base key and the index computed from each of the parameters
     * @param command specifies the action to take when calculating the index
     * @param forValue The value used to compute the index
     * @param selectedPath The base key for all indexed values
     * @return true if the next index was calculated correctly, false otherwise
     */
    public boolean applyCommand(String command, String forValue, String selectedPath) {
        // Only command is null-checked; selectedPath and forValue must be non-null or isEmpty
        // throws.
        if(command == null || selectedPath.isEmpty() || forValue.isEmpty()) return false;

        int index = 0;


        try {
            index = computeIndex(command, Integer.parseInt(forValue), selectedPath);
        }
        catch (NumberFormatException ex) {
            Logger.error(TAG, "Value " + forValue + " is not a valid number!");
            return false;
        }

        if(index >= 0) {
            StringBuilder selectedKey = new StringBuilder();
            // Builds "path[selected]:index", the format storeEntry parses. It is read back through
            // getValueText(path + "[selected]").
            selectedKey.append(selectedPath).append("[selected]:");
            String storageEntry = selectedKey.append(index).toString();
            storeEntry(storageEntry);
            return true;
        }

        return false;
    }

    /**
     * Save an entry into the values property
     * @param data A string in the format a:b
     */
    public void storeEntry(String data) {
        if(TextUtils.isEmpty(data)) return;

        // Keys must not contain ':'. Only the text between the first and second colon is parsed,
        // and a missing number throws.
        String[] elements = data.split(":");
        values.put(elements[0], Integer.parseInt(elements[1]));

        // The value is already stored at this point; "messages" entries and empty keys are saved
        // without notifying listeners.
        if(TextUtils.isEmpty(elements[0]) || elements[0].equalsIgnoreCase("messages")) return;

        // Notify listeners that the path has been changed
        notifyListeners(elements[0]);
    }


    /**
     * Determines the next index for the list at the given path.
     *
     * @param command The command: set, increment or decrement.
     * @param operand The value used by the referenced command
     * @param path The indexed path this value references
     *
     * @return The final index, or a negative value on a store error or if the index is not usable
     */
    private int computeIndex(String command, int operand, String path) {

        int value = operand;
        int total;
        int savedIndex;

        try {
            total = DataStore.getInstance().getList(path).size();
            if(total == 0) return -1;

            String savedText = getValueText(path + "[selected]");
            // With no saved index the command is ignored and the operand is used as is, so
            // "increment" 2 on a 5-item list gives 2. A negative operand passes through here and
            // is rejected by applyCommand.
            if(savedText.isEmpty()) return total <= value ? -1 : value;

            savedIndex = Integer.parseInt(savedText);
        } catch (StoreException ex) {
            // A store error returns -1, so applyCommand stores nothing and reports failure.
            Logger.error(TAG, "Could not read the list at " + path);
            return -1;
        }

        // With a saved index of 3 on a list of 5, "increment" 1 gives 4 and "decrement" 1 gives 2,
        // while "set" ignores the saved index. An unknown command yields -1.
        switch (command) {
            case "set":
                break;
            case "increment":
                value = savedIndex + value;
                break;
            case "decrement":
                value = savedIndex - value;
                break;
            default:
                value = -1;
                break;
        }

        // Indexes beyond the end of the list are rejected
        return value < total ? value : -1;
    }
}
