/*
 * Wraps a list of JsonData records with in-place add, insert and remove, plus queries that build
 * new results: condition filtering, lookup by key or text, grouping by a path value, and sorting.
 * Sorting goes through two comparators that read each record's value as a string, put empty values
 * last in either direction, and compare numerically when both sides pass a number test, otherwise
 * as text. Lookups walk the items in list order, so the first match wins.
 */
package app.data

import com.quaridor.ccmd.data.tools.ConditionEvaluator
import com.quaridor.ccmd.data.tools.ExpressionUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * A given ArrayList is kept without copying, so add, insert and remove also change the caller's
 * list.
 */
class DataList(dataList: List<JsonData>): Iterable<JsonData> {
    /**
     * The backing list; only init replaces it, but callers holding the MutableList can still
     * change its contents.
     */
    var items: MutableList<JsonData> = mutableListOf<JsonData>()
        private set
    /**
     * mutableListOf returns an ArrayList, so this empty list is kept as is rather than copied.
     */
    constructor():this(mutableListOf<JsonData>())
    init {
        // Any other list, which may be read-only, is copied so that add and insert work.
        items = if (dataList is ArrayList) dataList else dataList.toMutableList()
    }
    /**
     * Compares key by key, and the first non-zero result decides; each key is trimmed and loses
     * one leading dot, so " .price" reads the path "price" through getPathValue.
     */
    internal class MultiKeyComparator<T> (private val keys:Array<String>, private val isAscending: Boolean) :
        Comparator<T> {
        override fun compare(dataObject1: T, dataObject2: T): Int {
            // Every element must be a JsonData, or the cast throws ClassCastException.
            val p1 = dataObject1 as JsonData
            val p2 = dataObject2 as JsonData
            var ret: Int = 0
            for (k in keys) {
                var k: String = k
                k = k.trim()
                if (k[0] == '.')
                    k = k.substring(1)
                val d1: String = p1.getPathValue(k)
                val d2: String = p2.getPathValue(k)
                // Comparing "" with "5" gives 1, so the empty value goes after; isAscending does
                // not flip this.
                if (d1.isEmpty())
                    ret = if (d2.isEmpty()) 0 else 1
                else if (d2.isEmpty())
                    ret = -1
                else if (ExpressionUtils.isFloat(d1) && ExpressionUtils.isFloat(d2)) {
                    ret = if(isAscending) d1.toFloat().compareTo(d2.toFloat()) else d2.toFloat().compareTo(d1.toFloat())
                }
                else if (ExpressionUtils.isLong(d1) && ExpressionUtils.isLong(d2)) {
                    ret = if(isAscending) d1.toLong().compareTo(d2.toLong()) else d2.toLong().compareTo(d1.toLong())
                }
                else {
                    ret = if(isAscending) d1.compareTo(d2) else d2.compareTo(d1)
                }
                // Later keys are consulted only on ties; if every key ties the result is 0.
                if (ret != 0) break
            }
            return ret
        }
    }

    /**
     * Single-key variant that reads the key with getStringOrEmpty, not as a path, and applies no
     * trimming or dot stripping.
     */
    internal class KeyComparator : Comparator<Any> {
        private var key: String? = null
        private var isAscending: Boolean = true
        constructor(key: String?, _isAscending: Boolean) {
            this.key = key
            isAscending = _isAscending
        }
        override fun compare(dataObject1: Any?, dataObject2: Any?): Int {
            val d1: String = (dataObject1 as JsonData).getStringOrEmpty(key!!)!!
            val d2: String = (dataObject2 as JsonData).getStringOrEmpty(key!!)!!
            val ret: Int
            // Empty values sort after non-empty ones
            if (d1.isEmpty()) {
                ret = if (d2.isEmpty()) 0 else 1
            } else if (d2.isEmpty()) {
                ret = -1
            } else if (ExpressionUtils.isFloat(d1) && ExpressionUtils.isFloat(d2)) {
                ret = if(isAscending) d1.toFloat().compareTo(d2.toFloat()) else d2.toFloat().compareTo(d1.toFloat())
            }

            // If both are long numerals, compare numerically
            else if (ExpressionUtils.isLong(d1) && ExpressionUtils.isLong(d2)) {
                ret = if(isAscending) d1.toLong().compareTo(d2.toLong()) else d2.toLong().compareTo(d1.toLong())
            }

            // Default is text comparison
            else {
                ret =  if(isAscending) d1.compareTo(d2) else d2.compareTo(d1)
            }
            return ret
        }
    }


    /**
     * The unchecked cast is needed because KeyComparator is declared for Any; it casts each
     * element to JsonData itself.
     */
    private fun <T: Any> keyComparator(key: String, isAscending: Boolean):Comparator<T> {
        return KeyComparator(key, isAscending) as Comparator<T>
    }

    private fun <T> keysComparator(keys:Array<String>, isAscending:Boolean):Comparator<T>
    {
        return MultiKeyComparator<T>(keys, isAscending)
    }

    fun add(data: JsonData) {
        items.add(data)
    }
    fun insert(index: Int, data: JsonData) {
        items.add(index, data)
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun iterator(): Iterator<JsonData> {
        return items.iterator()
    }

    /**
     * Returns filtered list of objects.
     */
    fun filter(conditions: String): MutableList<JsonData>? {
        var filteredObjects: MutableList<JsonData>? = ArrayList()

        for (obj in items) {
            val evaluator = ConditionEvaluator(conditions, obj)
            val status: Boolean = evaluator.evaluate()

            if (status) {
                filteredObjects!!.add(obj)
            }
        }

        return filteredObjects
    }

    /**
     * Compares each record's string value for the key with value by equality and returns a new
     * empty JsonData, not null, when nothing matches.
     */
    fun <T> findByKey(key: String, value: T): JsonData {
        for (obj in items) {
            val item = obj.getStringOrEmpty(key)
            if (item == value) {
                return obj
            }
        }
        return JsonData()
    }
    /**
     * Searches the whole serialized record case-insensitively, so the text can match any key or
     * value.
     */
    fun findByValue(value: String): JsonData {
        for (obj in items)
        {
            var item = obj.toString()
            if(item.contains(value, true))
            {
                return obj
            }
        }
        return JsonData()
    }
    fun groupBy(key: String):MutableMap<String, MutableList<JsonData>> {
        return groupItemsBy(key, items)
    }

    fun groupItemsBy(key:String, list:List<JsonData>):MutableMap<String, MutableList<JsonData>> {
        // mutableMapOf keeps insertion order, so groups appear in the order their key is first
        // met.
        var groups:MutableMap<String, MutableList<JsonData>> = mutableMapOf<String, MutableList<JsonData>>()
        list.forEach {
            var groupKey = it.getPathValue(key)
            if(!groups.containsKey(groupKey))
                groups.put(groupKey, mutableListOf<JsonData>())
            groups.get(groupKey)?.add(it)
        }
        return groups
    }

    /**
     * Wraps the first record that has the key under that key's name, so key "a" and record {"a":1}
     * give {"a":{"a":1}}.
     */
    @Throws(JSONException::class)
    fun subsetByKey(key:String):JsonData
    {
        for (obj in items)
        {
            if(obj.hasKey(key))
            {
                var subSet = JSONObject()
                subSet.put(key, obj.json)
                return  JsonData(subSet)
            }
        }
        return JsonData()
    }
    fun remove(data: JsonData) {
        // Removes only the first element equal to data.
        items.remove(data)
    }

    /**
     * Returns a new DataList over a new sorted list, leaving items unchanged.
     */
    fun sortedBy(key: String, isAscending: Boolean):DataList {
        return DataList(this.items.sortedWith(keyComparator<JsonData>(key as String, isAscending)).toMutableList())
    }

    fun sortedByKeys(keys:Array<String>, isAscending: Boolean):List<JsonData> {
        // Returns a plain list rather than a DataList.
        return this.items.sortedWith(keysComparator<JsonData>(keys, isAscending)).toMutableList()
    }
}
