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
        // Existing values are kept; nested maps and lists are left untouched.
        if (a1Val !is Map<*, *> && a1Val !is List<*>) {
            this[key] = a1Val
        }
    }
    return true
}
