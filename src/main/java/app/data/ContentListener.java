/*
 * Callback interface that takes a content id, one method for addition and one for removal.
 */
package app.data;

public interface ContentListener {

    void onContentAdded(String id);

    void onContentRemoved(String id);
}
