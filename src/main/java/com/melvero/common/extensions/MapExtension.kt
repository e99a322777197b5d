/*
 * Reads and writes loosely typed map trees of the kind parsed from JSON: nested Map<String, Any?>
 * nodes, lists of maps or strings, and string leaves. The typed getters accept only String values
 * and convert them, so a stored Int or Boolean yields the default. getPathValue walks a dotted
 * path such as a.b[0].c down through the maps and returns the result as text, including list
 * counts and maps as JSON; [selected] segments are resolved through CommonInit.bindingManager.
 * putDataToList and putPathObjectValue work on a JSONObject copy of the receiver and then store
 * their results back into it, so the receiver must be mutable at runtime.
 */
@file:JvmName("MapExtension")

package com.melvero.common.extensions

import android.text.TextUtils
import android.util.Log
import com.melvero.common.CommonInit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Shallow copy: nested maps and lists are shared with the receiver, not duplicated.
 */
fun Map<String, Any?>.copy(): Map<String, Any?> {
    return this.toMap()
}

/**
 * Only String values are read, through getString, and then parsed by toBool, so a stored Boolean
 * true gives defaultValue while "yes" or "1" gives true.
 */
fun Map<String, Any?>?.getBoolean(key: String, defaultValue: Boolean = false): Boolean {
    return this?.getString(key)?.toBool(defaultValue) ?: defaultValue
}

/**
 * Only String values are parsed: "12" gives 12, but an Int 12 or the text "1.5" gives
 * defaultValue.
 */
fun Map<String, Any?>?.getInt(key: String, defaultValue: Int = -1): Int {
    return this?.getString(key)?.toIntOrNull() ?: defaultValue
}

/**
 * Null when the key is missing or its value is not a List; the element types are not checked.
 */
fun Map<String, Any?>?.getList(key: String): List<Any?>? {
    return this?.get(key)?.let { mapValue ->
        mapValue as? List<Any?>
    }
}

/**
 * Null when the key is missing or its value is not a map.
 */
fun Map<String, Any?>?.getMap(key: String): MutableMap<String, Any?>? {
    return this?.get(key)?.let { mapValue ->
        mapValue as? MutableMap<String, Any?>
    }
}

/**
 * Joins pathParts[0..currentIndex] with dots and keeps their bracket parts, so
 * ["a","b[selected]","c"] with index 1 gives "a.b[selected]"; a negative index gives an empty
 * string.
 */
private fun getPathUpToSelectedIndex(pathParts: List<String>, currentIndex: Int): String {
    val selectedIndexPath = StringBuilder()
    if (currentIndex >= 0) {
        for (i in 0 ..currentIndex) {
            selectedIndexPath.append(pathParts[i])

            if (i != currentIndex) {
                selectedIndexPath.append(".")
            }
        }
    }
    return selectedIndexPath.toString()
}

/**
 * Resolves a dotted path against the receiver and returns the value as text. String leaves come
 * back with double quotes backslash-escaped, maps as JSON, and lists as their size or their first
 * item. An empty receiver, a missing segment after the first, or an unresolved selected index
 * gives an empty string.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.getPathValue(path: String): String {
    var currentMap: Map<String, Any?>? = this
    if (this.isEmpty()) {
        return ""
    }

    var mapKey: String = ""
    var result = ""

    val parts = path.split(".")
    // index keeps its value from the most recent segment that had a numeric bracket.
    var index = 0

    for (pathIndex in parts.indices) {
        val currentPath = parts[pathIndex]
        var name = currentPath

        // A segment such as b[2] is split into the name b and the index text 2; the closing
        // bracket is taken to be the last character of the segment.
        if (name.contains("[")){
            val startIndex:Int = name.indexOf("[")

            var indexString = name.substring(startIndex + 1, name.length - 1)
            name = name.substring(0, startIndex)

            if (!indexString.isNumeric() && indexString.endsWith("selected", ignoreCase = true)) {
                //특정 index가 선택된 것을 기반으로 하는 tag
                //해당 [selected]와 대응되는 경로를 기반으로 선택된 인덱스를 가지고 온다.
                val selectedIndexPath = getPathUpToSelectedIndex(parts, pathIndex)
                indexString = CommonInit.bindingManager.getSelectedIndexFoArrayItem(selectedIndexPath)

                // When no selection is found for that path, the lookup ends with an empty string.
                if (indexString.isEmpty()) {
                    return ""
                }
            }

            // Bracket text that is neither numeric nor a selected tag leaves index unchanged.
            if (indexString.isNumeric()) {
                index = indexString.toInt()
            }
        }

        val valueObject = currentMap?.get(name)
        // A missing first segment is skipped with mapKey cleared, so the walk goes on at the root
        // with the next segment; a missing later segment ends with an empty string.
        if (valueObject == null) {
            if (pathIndex > 0) {
                return ""
            }
            mapKey = ""
            continue
        }

        mapKey = name


        var childMap = valueObject as? Map<String, Any?>

        if (childMap != null) {
            currentMap = childMap
        } else {
            val arrayList = valueObject as? List<Any?>
            if (arrayList != null) {
                // List handling checks the final path segment: for the path a.b[], that segment is
                // b[], and its index-free name b matches this list.
                val indexPath = parts.last()
                val matchStr = Regex("\\[[0-9]*\\]$").find(indexPath)

                val matchIndexGroup = matchStr?.groups?.get(0)
                val indexPathWithoutIndex: String = if (indexPath.contains("[") && matchIndexGroup != null) {
                    indexPath.replace(matchIndexGroup.value, "")
                } else {
                    ""
                }

                //매치 시 비어있는 인덱스 태그 일경우에 배열을 반환하고 그렇지 않다면 배열의 첫 번째 아이템을 반환한다.
                //즉 #[].tag 일경우 배열의 길이를 strings[0].tag일경우 배열의 첫번째 아이템을 반환한다.
                if (Regex(".*\\[[0-9]*\\]$").matches(path) && indexPathWithoutIndex == name || name == indexPath) {
                    // The condition above groups as (path ends in [digits] and the last segment's
                    // name is this list) or (this list is the bare last segment). For a map list
                    // with a trailing bracket, item 0 is returned as JSON; for a string list with
                    // a trailing bracket, item 0 is returned; otherwise, and for an empty list,
                    // the size is returned, so a.b gives "3" for three items. The number inside a
                    // trailing bracket is not used here.
                    result = if (arrayList.isEmpty() || arrayList[0] !is String) {
                        if (path.endsWith("]") && indexPath.contains("[") && arrayList.firstOrNull() is Map<*, *>) {
                            // List first item is element
                            (arrayList[0] as Map<String, Any?>).toJSONString()
                        }else{
                            arrayList.size.toString()
                        }
                    }else{
                        if(path.endsWith("]")){
                            arrayList[0] as String
                        }else{ //key#[] : count value
                            arrayList.size.toString()
                        }
                    }
                    return result
                }

                // For an inner segment, the index picks the item: a map item becomes the next
                // level, and a string item is returned as it is.
                childMap = arrayList[index] as? Map<String, Any?>
                if (childMap != null){
                    currentMap = childMap
                }else{
                    (arrayList[index] as? String)?.let { return it }
                }
            } else {
                (valueObject as? String)?.let { return it.replace(Regex("\""), "\\\\\"") }
            }
        }
    }

    // mapKey names the last segment found. A map segment has already replaced currentMap, so this
    // lookup searches that map for its own name, and on a miss the map is returned as JSON below.
    // Values that are not maps, lists or strings stay in their parent map and come back through
    // toString, so 5 gives "5".
    var returnObject = currentMap?.get(mapKey)

    if (returnObject != null) {
        if (mapKey.isNotEmpty()) {
            var obj = returnObject as? String
            if (obj != null) {
                var strReturn: String = obj
                with (strReturn) {
                    if(this.isNumeric()){
                        // Numeric strings are normalized: "3.0" gives "3", "2.50" gives "2.5",
                        // "1e3" gives "1000". "Infinity" passes isNumeric, and the isInfinite
                        // check keeps it as "Infinity" instead of sending it through toLong.
                        with(strReturn.toDouble(Double.POSITIVE_INFINITY)) {
                            result = if( this == kotlin.math.floor(this) && !this.isInfinite())toLong().toString() else this.toString()
                        }
                    }else {
                        result = strReturn.replace(Regex("\""), "\\\\\"")
                    }
                }
            }else{
                    result = returnObject.toString()
            }
        }
    } else {
        if (mapKey.isNotEmpty() && currentMap != null) {
            result = currentMap.toJSONString()
        }
    }
    return result
}

/**
 * A value that is present but not a String also yields defaultValue.
 */
fun Map<String, Any?>?.getString(key: String, defaultValue: String? = null): String? {
    return (this?.get(key) as? String) ?: defaultValue
}

fun Map<String, Any?>?.isList(key: String): Boolean {
    return this?.get(key) is List<*>
}

/**
 * A single-entry map such as {"item": ...} is named by its only key; a map of any other size gives
 * an empty string.
 */
fun Map<String, Any?>.name(): String {
    return if (this.size == 1) this.keys.first() else ""
}

/**
 * Appends to a copy of the existing list under listname, or to a new list when there is none, and
 * stores the result back into the receiver.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.putDataList(listname: String, dataList: List<Map<String, Any?>>) {
    var list = getList(listname)?.toMutableList()
    if (list == null) {
        list = mutableListOf()
    }
    dataList.forEach { list.add(it) }
    (this as MutableMap<String, Any?>)[listname] = list
}

/**
 * The receiver is serialized to JSON and read back to find the existing array, so the stored value
 * becomes an org.json JSONArray of the old items plus data as a JSONObject, not a List of maps.
 * The first parse sits outside the try, so its JSONException reaches the caller; failures inside
 * the try are only logged.
 */
@Suppress("UNCHECKED_CAST")
@Throws(JSONException::class)
fun Map<String, Any?>.putDataToList(listname: String, data: Map<String, Any?>) {
    val json = JSONObject(this.toJSONString())
    try {
        var arrayList = json.optJSONArray(listname)
        if (arrayList == null) {
            arrayList = JSONArray()
        }
        arrayList.put(JSONObject(data.toJSONString()))
        (this as HashMap<String, Any?>)[listname] = arrayList
    } catch (e: JSONException) {
        Log.e(this::class.java.name, "putDataToList JSON Exception : ${e.message}")
    }
}

/**
 * Sets value at a dotted path by walking a JSONObject copy of the receiver and creating missing
 * intermediate objects. Bracket segments pick an array item as in getPathValue, with [selected]
 * resolved through the binding manager. A path that stops at an array, or a selection that cannot
 * be resolved, returns without any change. JSON errors are logged only while debugging.
 */
fun Map<String, Any?>.putPathObjectValue(path: String, value: Any) {
    try {
        var mapKey: String = ""
        var child:JSONObject;

        val parts = path.split(".").toMutableList()
        child = JSONObject(this.toJSONString())
        val root = child
        var index = 0
        for (idx in parts.indices) {
            mapKey = parts[idx]

            if (mapKey.contains("[")) {
                val startIndex:Int = mapKey.indexOf('[')

                var indexString = mapKey.substring(startIndex + 1, mapKey.length - 1)
                mapKey = mapKey.substring(0, startIndex)

                if (!indexString.isNumeric() && indexString.endsWith("selected", ignoreCase = true)) {
                    //특정 index가 선택된 것을 기반으로 하는 tag
                    //해당 [selected]와 대응되는 경로를 기반으로 선택된 인덱스를 가지고 온다.
                    val selectedIndexPath = getPathUpToSelectedIndex(parts, idx)
                    indexString = CommonInit.bindingManager.getSelectedIndexFoArrayItem(selectedIndexPath)

                    if (TextUtils.isEmpty(indexString)) {
                        return
                    }
                }

                if (indexString.isNumeric()) {
                    index = indexString.toInt()
                }
            }


            if (child.has(mapKey)) {
                if (child.get(mapKey) is JSONObject) {
                    child = child.get(mapKey) as JSONObject
                } else if (child.get(mapKey) is JSONArray) {
                    val arrayList = child.getJSONArray(mapKey)
                    val indexPath = parts[parts.size - 1]
                    var indexPathWithoutIndex = ""

                    if (indexPath.contains("[")) {
                        val pattern = Pattern.compile("\\[[0-9]*\\]$")
                        val matchIndex = pattern.matcher(indexPath)
                        if (matchIndex.find()) {
                            indexPathWithoutIndex = indexPath.replace(matchIndex.group(0)!!, "")
                        }
                    }

                    // A path that ends at the array itself leaves it unchanged.
                    if (Regex(".*\\[[0-9]*\\]$").matches(path) &&
                        indexPathWithoutIndex == mapKey || mapKey == indexPath) {
                        return
                    }

                    // getJSONObject throws JSONException when the item is missing or is not an
                    // object, and the catch below handles it.
                    child = arrayList.getJSONObject(index)
                } else if (child.get(mapKey) is String) {
                    // A String found at a segment ends the walk; the value is then stored under
                    // this key once more after the loop.
                    child.put(mapKey, JSONObject.wrap(value))
                    break
                }
            } else {
                // Only segments before the last get a new empty object, because the last segment
                // is written after the loop.
                if (idx + 1 < parts.size){
                    child.put(mapKey, JSONObject())
                    child = child.get(mapKey) as JSONObject
                }
            }

        }
        // A Map or List value goes into the JSON copy as JSON, so asMap below reads it back whole.
        child.put(mapKey, JSONObject.wrap(value))
        // The walk edits a JSON copy, so the result is written back into the receiver.
        (this as MutableMap<String, Any?>).putAll(root.asMap())
    } catch (e: JSONException) {
        if (CommonInit.util.isDebugging()) {
            Log.e(this::class.java.name, "JSONException on putPathValue : $path : ${e.message}")
        }
    }
}

fun Map<String, Any?>.toJSONString(): String {
    return JSONObject(this).toString()
}
/**
 * Only String items are parsed; an Int item gives defaultValue.
 */
fun List<Any?>?.getInt(key: Int, defaultValue: Int = -1): Int {
    return getString(key)?.toIntOrNull() ?: defaultValue
}

/**
 * Null for a null receiver, a null item or an item that is not a map.
 */
fun List<Any?>?.getMap(key: Int): Map<String, Any?>? {
    return this?.get(key)?.let { mapValue ->
        mapValue as? Map<String, Any?>
    }
}

/**
 * Items that are not Strings give null.
 */
fun List<Any?>?.getString(key: Int): String? {
    return this?.get(key)?.let { mapValue ->
        mapValue as? String
    }
}
