/*
 * Editable extras that start with a copy of another instance's entries, so later set calls leave
 * that source's map unchanged.
 */
package app.viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.EmptyExtras) : CreationExtras() {
    init {
        extras.putAll(initialExtras.extras)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: CreationExtrasKey<T>): T? {
        return extras[key] as T
    }

    operator fun <T> set(key: CreationExtrasKey<T>, t: T?) {
        extras[key] = t
    }
}
