/*
 * Provides type-check and cast helpers, a Boolean-to-string helper, and conversion of org.json
 * trees into nested Kotlin maps and lists whose leaves are strings.
 */
@file:JvmName("ExtensionsKt")

package com.melvero.common.extensions

import org.json.JSONArray
import org.json.JSONObject

const val CONST_FALSES =
    "false,no,off,-,"

const val CONST_TRUES =
    "true,yes,on,+,"

class IOException : RuntimeException()

inline fun <reified T> checkCast(obj: Any?) = obj is T

inline fun <reified T> tryCast(obj: Any?) = obj as? T

fun Boolean.toStringConst(): String {
    if (this) {
        return "true"
    }
    return "false"
}

fun JSONArray.asList(): List<Any> {

    val list = mutableListOf<Any>()
    for (i in 0 until this.length()) {
        val value = this.get(i)
        // Leaves become strings, so a JSON 5 or true reads back as "5" or "true", and
        // JSONObject.NULL in an array becomes the string "null".
        list.add(
            i, when (value) {
                is JSONObject -> value.asMap()
                is JSONArray -> value.asList()
                else -> value.toString()
            }
        )
    }
    return list
}

fun JSONObject.asMap(): Map<String, Any?> {
    val keys = this.keys()
    val map: MutableMap<String, Any?> = HashMap()
    while (keys.hasNext()) {
        val key = keys.next()
        when (val value = this.get(key)) {
            is JSONObject -> map[key] = value.asMap()
            is JSONArray -> map[key] = value.asList()
            // Unlike asList, an object member holding JSON null maps to a real null.
            JSONObject.NULL -> map[key] = null
            else -> map[key] = value.toString()
        }
    }
    return map
}
