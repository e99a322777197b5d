@file:JvmName("MapMergeExtension")

package com.melvero.common.extensions

fun MutableMap<String, Any?>.merge(other: Map<String, Any?>): Boolean {
    this.putAll(other)
    // Always true; keys present in both take the value from other.
    return true
}

@JvmOverloads
fun MutableMap<String, Any?>.deepMerge(other: Map<String, Any?>, overwrite: Boolean = true): Boolean {
    for ((key, a2Val) in other) {
        val a1Val = this[key]

        // A key mapped to null counts as absent and takes the value from other.
        if (a1Val == null) {
            this[key] = a2Val
            continue
        }
        // Nested maps merge recursively; other values take other's value when overwrite is set,
        // while existing lists are left untouched.
        if (a1Val is MutableMap<*, *> && a2Val is Map<*, *>) {
            (a1Val as MutableMap<String, Any?>).deepMerge(a2Val as Map<String, Any?>, overwrite)
        } else if (overwrite && a1Val !is Map<*, *> && a1Val !is List<*>) {
            this[key] = a2Val
        }
    }
    return true
}
