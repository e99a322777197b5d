/*
 * Parses loosely typed text: numbers, yes/no style flags, doubles with a fallback value, and JSON
 * objects into maps. toBool combines the true and false word lists with the sign of an integer.
 */
@file:JvmName("StringExtensionsKt")

package com.melvero.common.extensions

import android.util.Log
import org.json.JSONObject

/* inject extension methods to String class */

fun String.isNumeric(): Boolean {
    return this.toDoubleOrNull() != null
}

fun String.isFalse(): Boolean {
    // Commas around both the list and the value force whole-word matches: "off" matches ",off,"
    // but "o" and the empty string do not.
    return ",false,no,off,-,".indexOf("," + this.lowercase() + ",") > -1
}

fun String.isTrue(): Boolean {
    return ",true,yes,on,+,".indexOf("," + this.lowercase() + ",") > -1
}

fun String.toBool(defaultValue: Boolean): Boolean {
    // The word lists are checked first, so "-" is false. Then an empty string gives the default,
    // and integers go by their sign: "2" is true, "-3" is false, and "0" or "1.5" gives the
    // default.
    return when {
        this.isTrue() -> true
        this.isFalse() -> false
        this.lowercase() == "" -> defaultValue
        else -> {
            val n = this.toIntOrNull()
            when {
                n == null -> defaultValue
                n > 0 -> true
                n < 0 -> false
                else -> defaultValue
            }
        }
    }
}

fun String.toDouble(defaultValue: Double): Double {
    return this.toDoubleOrNull() ?: defaultValue
}

fun String.toMap(): Map<String, Any?>? {
    var map: Map<String, Any?>?
    try {
        // Any failure, such as text that is not a JSON object, is logged and gives null.
        map = JSONObject(this).asMap()
    } catch (e: Throwable) {
        Log.w(this::class.java.name, "String.toMap(): ${e.message}")
        map = null
    }
    return map
}
