/*
 * Answers array-item selected-index lookups by returning the shared IndexedPathTracker instance's
 * value text.
 */
package app.bridge

import app.data.IndexedPathTracker
import com.melvero.common.data.IBindingManager

class BindingManagerImpl : IBindingManager {
    override fun getSelectedIndexFoArrayItem(arrayItem: String): String =
        IndexedPathTracker.getInstance().getValueText(arrayItem)
}
