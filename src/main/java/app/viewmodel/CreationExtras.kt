/*
 * A typed extras store: subclasses read the shared extras map through get, and EmptyExtras returns
 * null for every key.
 */
package app.viewmodel

abstract class CreationExtras {
    val extras: MutableMap<CreationExtrasKey<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: CreationExtrasKey<T>): T?

    interface CreationExtrasKey<T>

    object EmptyExtras : CreationExtras() {
        override fun <T> get(key: CreationExtrasKey<T>): T? {
            return null
        }
    }
}
