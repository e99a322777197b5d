/*
 * Saves state for the handles held by a SavedStateHandlesVM, acting as a SavedStateRegistry
 * provider. c() pulls the restored bundle from the registry once, and a() hands it out key by key,
 * dropping the bundle when it is empty. saveState merges leftover restored entries with each
 * handle's non-empty state.
 */
package androidx.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

class y_2(
    savedStateRegistry: SavedStateRegistry,
    viewModelStoreOwner: ViewModelStoreOwner
) : SavedStateRegistry.SavedStateProvider {

    private val a = savedStateRegistry

    private val d: Lazy<SavedStateHandlesVM> = lazy { viewModelStoreOwner.savedStateHandlesVM }

    private var b = false
    private var c: Bundle? = null

    private fun b(): SavedStateHandlesVM = d.value

    fun a(key: String): Bundle? {
        c()
        val res = c?.getBundle(key)
        c?.remove(key)
        if (c?.isEmpty == true) {
            c = null
        }
        return res
    }

    fun c() {
        if (b) return
        c = a.consumeRestoredStateForKey(
            "androidx.lifecycle.internal.SavedStateHandlesProvider"
        )
        b = true
        b()
    }

    override fun saveState(): Bundle {
        val res = Bundle()
        c?.let { res.putAll(it) }
        for ((key, value) in b().handles) {
            val savedState = value.savedStateProvider().saveState()
            if (savedState != Bundle.EMPTY) {
                res.putBundle(key, savedState)
            }
        }
        // Clearing the flag lets a later c() consume restored state from the registry again.
        b = false
        return res
    }
}
