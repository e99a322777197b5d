@file:JvmName("JsonMapConverter")

package app.bridge

import app.data.JsonData
import com.melvero.common.extensions.asMap
import org.json.JSONObject

/**
 * A null map gives an empty JsonData, and so does a construction that throws LinearComponent;
 * every caller reads the result as present.
 */
fun Map<String, Any?>?.toDataObject(): JsonData =
    try {
        this?.let { JsonData(JSONObject(it)) } ?: JsonData()
    } catch (e: LinearComponent) {
        JsonData()
    }

/**
 * A null JsonData gives an empty mutable map.
 */
fun JsonData?.toMap(): Map<String, Any?>? =
    try {
        this?.json?.asMap() ?: mutableMapOf()
    } catch (e: LinearComponent) {
        null
    }
