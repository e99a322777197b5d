/*
 * Runs data-manipulation commands (filter, group, sort, assign, remove, loop, nested mapping,
 * parallel requests) against lists and objects held in the shared DataStore and static JsonData
 * slots. ActionRunner is the entry point: each call is passed to one ActionExecutor, and a
 * ContentLimitException becomes a null result. Most commands read "source", "target" and other
 * settings from the action's data, write their output to the store, and return the caller's
 * resultData unchanged. Looping and sync-action commands build child ActionHandlers from
 * "syncActions" entries and execute them. Those children reach the assign and remove commands with
 * "paramsResolved" set, so paths are not rewritten a second time.
 */
package app.data

import app.action.UiHelper
import com.quaridor.ccmd.data.tools.ConditionEvaluator
import com.quaridor.ccmd.data.tools.DataUtilKotlin
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.ActionHandler
import java.util.Stack
import java.util.concurrent.CountDownLatch

/**
 * Singleton facade. Every public method forwards to the same executor instance, so all callers
 * share it.
 */
object ActionRunner {


    /**
     * Assigned once in init. If the constructor throws ContentLimitException, the exception is
     * swallowed and the field stays unassigned.
     */
    private lateinit var executor: ActionExecutor

    init {
        try {
            executor = ActionExecutor()
        } catch (e: ContentLimitException) {
        }
    }

    /**
     * Each wrapper below follows the same pattern: forward to the executor, and return its result,
     * or null if it throws ContentLimitException. Other exceptions reach the caller.
     */
    fun applyConditions(action: ActionHandler, resultData: JsonData):JsonData?{
        return try {
            executor.applyConditions(action,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun groupItems(action: ActionHandler, resultData: JsonData):JsonData?{
        return try {
            executor.groupItems(action,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun resolveMapping(actionData: JsonData, resultData: JsonData):JsonData?{
        return try {
            executor.resolveMapping(actionData,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun loopOverSource(action: ActionHandler, localData: JsonData?, resultData: JsonData):JsonData?{
        return try {
            executor.loopOverSource(action,localData,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun runSyncActions(action: ActionHandler, resultData: JsonData):JsonData?{
        return try {
            executor.runSyncActions(action,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun assignTarget(action: ActionHandler, localData: JsonData?, resultData: JsonData):JsonData?{
        return try {
            executor.assignTarget(action,localData,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun assignValue(action: ActionHandler, localData: JsonData?, resultData: JsonData):JsonData?{
        return try {
            executor.assignValue(action,localData,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    fun sortList(action: ActionHandler, resultData: JsonData):JsonData?{
        return try {
            executor.sortList(action,resultData)
        } catch (e: ContentLimitException) {
            return null
        }
    }

    /**
     * Has no result, so a ContentLimitException is simply dropped.
     */
    fun runRequests(requestName: String, data: JsonData){
        try {
            executor.runRequests(requestName,data)
        } catch (e: ContentLimitException) {
        }
    }




    /**
     * Stateless command implementations. All shared state lives in DataStore and in JsonData's
     * static lists and values, so these methods work by side effects on that storage.
     */
    class ActionExecutor {

        /**
         * Runs only when both "conditions" and "source" are non-empty. It stores the filtered list
         * under "target" and returns resultData untouched.
         */
        fun applyConditions(action: ActionHandler, resultData: JsonData): JsonData {
            val condition = action.getActionData().getStringOrEmpty("conditions")
            val source = action.getActionData().getStringOrEmpty("source")
            val target = action.getActionData().getStringOrEmpty("target")
            if(condition.isNotEmpty()) {
                if(source.isNotEmpty()) {
                    val d = DataUtilKotlin.getDataListByPath(source)
                    val filtered = DataList(d).filter(condition)
                    JsonData.putStaticList(target, filtered)
                }
            }
            return resultData
        }

        /**
         * Produces one object per distinct key value: {value, items, key}. For example, source
         * items with type a, b, a and key ".type" give two entries: value "a" with 2 items and
         * value "b" with 1 item. Each entry has key "type".
         */
        fun groupItems(action: ActionHandler, resultData: JsonData): JsonData {

            var groupKey = action.getActionData().getStringOrEmpty("key")
            val source = action.getActionData().getStringOrEmpty("source")
            val target = action.getActionData().getStringOrEmpty("target")
            if (groupKey.isNotEmpty() && source.isNotEmpty()) {
                // A leading dot is dropped so that ".type" and "type" address the same field.
                if (groupKey[0] == '.') groupKey = groupKey.substring(1)
                val groupedItems: MutableList<JsonData> = mutableListOf()
                val d = DataUtilKotlin.getDataListByPath(source)
                val dl = DataList(d)
                val sorted: List<JsonData>
                // A comma-separated key sorts by each listed field in ascending order. Grouping
                // then uses the whole key string.
                if (groupKey.contains(",")) {
                    sorted = dl.sortedByKeys(groupKey.split(",").toTypedArray(), true)
                } else {
                    sorted = dl.sortedBy(groupKey, true).items
                }
                // The list is sorted before grouping, so the items inside each group keep the sort
                // order.
                val grouped = DataList(sorted).groupBy(groupKey)
                for (k in grouped.keys) {
                    val groupObj3 = JsonData()
                    groupObj3.putString("value", k)
                    groupObj3.putDataList("items", grouped[k])
                    groupObj3.putString("key", groupKey)
                    groupedItems.add(groupObj3)
                }
                JsonData.putStaticList(target, groupedItems)
            }
            return resultData
        }

        /**
         * Builds a stack of "source_target" pairs from the action's sources and targets, then
         * resolves it against the store entry named by the first path segment of the first source.
         */
        fun resolveMapping(actionData: JsonData, resultData: JsonData): JsonData {
            val stackSourceMapping: Stack<String> = Stack()
            var source = ActionHolder.instance.joinSourceKeys(actionData)
            val target = actionData.getStringOrEmpty("target")
            val headKey: String
            // Pairwise mode applies only when both strings contain commas. If only one does, the
            // whole strings become a single pair.
            if (source.contains(",") && target.contains(",")) {
                val sourceAry = source.split(",")
                val targetAry = target.split(",")
                // Mismatched counts, such as 3 sources and 2 targets, give an empty result and
                // nothing is resolved.
                if (sourceAry.size != targetAry.size) {
                    return JsonData()
                }
                // Pushing in reverse leaves the first pair on top. For example, "a.b,a.b.c" with
                // "x,y" pushes "a.b.c_y", then "a.b_x", so "a.b_x" is popped first.
                for (i in sourceAry.size - 1 downTo 0) {
                    stackSourceMapping.push(sourceAry[i].trim() + "_" + targetAry[i].trim())
                }
                headKey = UiHelper.getFirstSegment(sourceAry[0].trim())

            } else {
                stackSourceMapping.push("${source}_${target}")
                headKey = UiHelper.getFirstSegment(source.trim())
            }

            // A missing store entry for headKey produces an empty JsonData.
            val p = DataStore.getInstance().getData(headKey) ?: return JsonData()
            // resolveStack fills and returns the same object p, so the result is the store entry
            // itself, not a copy.
            val resolvedData = resolveStack(stackSourceMapping,p)
            return resolvedData


        }

        /**
         * Runs every sync action once per element of the source. This is per index for an array,
         * or per key for an object. Each run uses a rewritten copy of the sync action and a shared
         * context.
         */
        fun loopOverSource(
            action: ActionHandler,
            localData: JsonData?,
            resultData: JsonData
        ): JsonData {
            val source = action.getActionData().getStringOrEmpty("source")
            val syncActions = action.getActionData().getDataList("syncActions")
            if (source.isNotEmpty() && syncActions.isNotEmpty()) {
                // The dot is escaped because Regex treats a bare "." as any character.
                val regex = Regex("\\.")
                val sourceTokens = regex.split(source)
                val isArray: Boolean
                // For a dotted path, the first token names the store entry and the rest is checked
                // as an array path inside it. For example, "cart.items" looks up "cart" and checks
                // "items".
                if (sourceTokens.size > 1) {
                    val dataSource = DataStore.getInstance().getData(sourceTokens[0])
                    val offset = source.removePrefix("${sourceTokens[0]}.")
                    isArray = dataSource != null && dataSource.isArrayAtPath(offset)
                } else {
                    val dataSource = DataStore.getInstance().getData(source)
                    // An undotted source counts as an array when its text form starts with "[". A
                    // missing entry prints as "null" and so counts as an object.
                    isArray = dataSource.toString().startsWith("[")
                }
                if (isArray) {
                    val dataList: List<JsonData> = DataUtilKotlin.getDataListByPath(source)
                    // The caller's localData is copied, so loop indexes and "data" written here
                    // never reach it.
                    val context: JsonData = if (localData == null) JsonData() else localData.copy()
                    // Sets currentIndex to 0 in the loop index structure before iterating. Each
                    // element then overwrites it with its own index.
                    context.putChild("loopIndexes", ActionHolder.instance.putSuperIndex(context.getChild("loopIndexes"),"currentIndex", 0))
                    for ((index, item) in dataList.withIndex()) {
                        context.putChild("loopIndexes",ActionHolder.instance.putIndexSafely(
                                context.getChild("loopIndexes"),"currentIndex",index))
                        for (syncAction in syncActions) {
                            // Clears the previous element's "data", so only SWITCH actions see the
                            // current item.
                            context.remove("data")
                            // The template sync action is copied before its paths are rewritten.
                            // Otherwise the first element's rewrite would change the paths for
                            // every later element.
                            val syncActionCopy = syncAction.copy()
                            ActionHolder.instance.rewriteActionPaths(
                                syncActionCopy,
                                source,
                                index,
                                null,
                                action.getActionData().getStringOrEmpty("dmTempDataKey")
                            )
                            // Tells assignTarget and assignValue that the paths are already
                            // rewritten, so they must not rewrite them again.
                            context.putBoolean("paramsResolved", true)
                            if (syncActionCopy.getStringOrEmpty("cmd").equals("SWITCH", true)) {
                                context.putChild("data", item)
                            }
                            val actionCopy = ActionHandler(action, syncActionCopy)
                            actionCopy.execute(context)
                        }
                    }

                } else {
                    // Object branch: the same steps as the array branch, but keyed by property
                    // name, and the loop indexes are not updated.
                    val dataSource = DataUtilKotlin.getDataByPath(source)
                    if(!dataSource.isEmpty()){
                        val context = localData?.copy() ?: JsonData()
                        for (key in dataSource.getKeys()) {
                            for (syncAction in syncActions) {
                                context.remove("data")
                                val syncActionCopy = syncAction.copy()
                                ActionHolder.instance.rewriteActionPaths(
                                    syncActionCopy,
                                    source,
                                    null,
                                    key,
                                    action.getActionData().getStringOrEmpty("dmTempDataKey")
                                )
                                context.putBoolean("paramsResolved", true)
                                val actionCopy = ActionHandler(action, syncActionCopy)
                                if (syncActionCopy.getStringOrEmpty("cmd").equals("SWITCH", true)) {
                                    context.putChild("data", dataSource.getChild(key))
                                }
                                actionCopy.execute(context)
                            }
                        }
                    }

                }
            }
            return resultData
        }

        /**
         * Prefixes each sync action's relative paths with "dmTempDataKey" and executes the action
         * with no local data. For example, dmKey "req1" and source ".items" give "req1.items".
         */
        fun runSyncActions(action: ActionHandler, resultData: JsonData): JsonData {
            val dmKey = action.getActionData().getStringOrEmpty("dmTempDataKey")
            val syncActions = action.getActionData().getDataList("syncActions")
            if (syncActions.isNotEmpty() && dmKey.isNotEmpty()) {
                for (p in syncActions) {
                    var src: String = p.getStringOrEmpty("source")
                    // Only paths that start with "." are treated as relative. Absolute paths pass
                    // through unchanged.
                    if (src.isNotEmpty() && src[0] == '.') {
                        src = dmKey + src
                    }
                    var trg: String = p.getStringOrEmpty("target")
                    if (trg.isNotEmpty() && trg[0] == '.') {
                        trg = dmKey + trg
                    }
                    p.putString("source", src)
                    p.putString("target", trg)
                    // Passes the key on, so nested actions can resolve relative paths in the same
                    // way.
                    p.putString("dmTempDataKey", dmKey)
                    val a = ActionHandler(action, p)
                    a.execute(null)

                }
            }
            // Finishes with "success" every time, including when nothing ran because syncActions
            // or dmKey was empty.
            action.finish("success")
            return resultData
        }

        /**
         * Deletes the "target" entry rather than assigning it. A dotted path deletes its last
         * field inside a store entry. A path with no dot after the first character drops the whole
         * cache entry.
         */
        fun assignTarget(
            action: ActionHandler,
            localData: JsonData?,
            resultData: JsonData
        ): JsonData {
            // Paths are rewritten here only when no enclosing loop has already done it. That
            // happens when there is no localData or when "paramsResolved" is unset.
            if (localData == null || localData.getBooleanOrDefault("paramsResolved", false) == false) {
                ActionHolder.instance.rewriteActionPaths(
                    action.getActionData(),
                    action.getActionData().getStringOrEmpty("source"),
                    null,
                    null,
                    action.getActionData().getStringOrEmpty("dmTempDataKey")
                )
            }
            val target = action.getActionData().getStringOrEmpty("target")
            val newTarget: String = ActionHolder.instance.replaceLoopIndexes(target, localData)
            // Both indexes must be above 0. A target like "user" or ".user" has no usable inner
            // dot and goes to removeCache.
            val ix0 = newTarget.indexOf('.', 0)
            val lix0 = newTarget.lastIndexOf('.')
            if (ix0 > 0 && lix0 > 0) {
                val firstKey = newTarget.substring(0, ix0)
                val key = newTarget.substring(lix0 + 1)
                val path = newTarget.substring(ix0 + 1)
                val parts = path.split('.')
                var dataObject: JsonData? = DataStore.getInstance().getData(firstKey)
                // Walks the path from the store entry. For example, "user.items[1].name" goes to
                // user, then items at index 1, then removes "name" there. Once any step yields
                // null, the remaining steps do nothing.
                for ((ix, p) in parts.withIndex()) {
                    if (dataObject != null) {
                        if (ix == (parts.size - 1) && p == key) {
                            dataObject.json.remove(key)
                        } else if (p.endsWith(']')) {
                            // For a part like "items[2]", arrayKey is "items" and indexKey is "2".
                            // The index must parse as an integer.
                            val arrayKey = p.substring(
                                0,
                                p.indexOf('[', 0)
                            )
                            val indexKey = p.substring(
                                p.indexOf('[', 0) + 1,
                                p.indexOf(']', 0)
                            )
                            dataObject =
                                dataObject.getDataList(arrayKey).get(indexKey.toInt())
                        } else {
                            dataObject = dataObject.getChild(p)
                        }
                    }
                }
            } else {
                DataStore.getInstance().removeCache(newTarget)
            }
            return resultData
        }

        /**
         * Resolves "value" to a JsonData, a string or an evaluated condition result. It then
         * writes the value to "target", either as a plain static value or as an edit to a static
         * list.
         */
        fun assignValue(action: ActionHandler, localData: JsonData?, resultData: JsonData): JsonData {
            if (localData == null || localData.getBooleanOrDefault("paramsResolved", false) == false) {
                ActionHolder.instance.rewriteActionPaths(
                    action.getActionData(),
                    action.getActionData().getStringOrEmpty("source"),
                    null,
                    null,
                    action.getActionData().getStringOrEmpty("dmTempDataKey")
                )
            }
            val target = action.getActionData().getStringOrEmpty("target")
            val newTarget: String = ActionHolder.instance.replaceLoopIndexes(target, localData)
            val value = action.getActionData().getStringOrEmpty("value")
            val newVal: String = ActionHolder.instance.replaceLoopIndexes(value, localData)
            var resolvedValue: Any = newVal
            if (newVal.isNotEmpty()) {
                // A "|~" prefix marks a condition expression, which is evaluated against the local
                // data.
                if (newVal.startsWith("|~")) {
                    val ce = ConditionEvaluator(newVal)
                    resolvedValue = ce.evaluate(localData)
                } else if (newVal.startsWith("'")) {
                    // A value starting with a quote is a literal, and every single quote is
                    // removed. For example, "'abc'" becomes "abc".
                    resolvedValue = newVal.replace("'", "")
                } else {
                    // Otherwise the value is treated as a path. A non-empty object found there is
                    // used as a copy, so later edits do not change the source.
                    val item = DataUtilKotlin.getDataByPath(newVal).copy()
                    if (item.isEmpty()) {
                        // If nothing is found at the path and its first segment is a cached
                        // module, the scalar at that path is used. Otherwise the raw string is
                        // stored as a literal.
                        if (newVal.contains('.')) {
                            val module = newVal.substring(0, newVal.indexOf("."))
                            if (DataStore.getInstance().cache.containsKey(module)) {
                                resolvedValue = DataStore.getInstance().getValue(newVal)
                            }
                        }
                    } else {
                        resolvedValue = item
                    }
                }
            }

            // List targets: "list[]" appends a JsonData value, "list[2]" with an empty value
            // removes index 2, and "list[2]" with a JsonData value replaces index 2. Any other
            // combination leaves the list unchanged but still writes it back.
            if (newTarget.endsWith(']')) {
                val index = newTarget.substring(
                    newTarget.lastIndexOf('[') + 1,
                    newTarget.lastIndexOf(']')
                )
                val key = newTarget.substring(0, newTarget.lastIndexOf('['))
                val targetList = DataUtilKotlin.getDataListByPath(key)
                // The empty-string checks compare against the resolved value, so removal happens
                // only when the value resolved to "".
                if (index == "" && resolvedValue != "") {
                    if (resolvedValue is JsonData) {
                        targetList.add(resolvedValue)
                    }
                } else if (ExpressionUtils.isNumeric(index)) {
                    if (resolvedValue == "") {
                        targetList.removeAt(index.toInt())
                    } else if (resolvedValue is JsonData) {
                        targetList.set(index.toInt(), resolvedValue)
                    }
                }

                JsonData.putStaticList(key, targetList)
            }
            else {
                JsonData.putStaticValue(newTarget, resolvedValue)
            }
            return resultData
        }


        /**
         * Sorts the "source" list by comma-separated "keys" and stores it under "target".
         * Ascending order is the default unless "isAscending" is false.
         */
        fun sortList(action: ActionHandler, resultData: JsonData): JsonData {
            val keys = action.getActionData().getStringOrEmpty("keys")
            val source = action.getActionData().getStringOrEmpty("source")
            val isAscending = action.getActionData().getBooleanOrDefault("isAscending", true)
            val target = action.getActionData().getStringOrEmpty("target")

            if (keys.isEmpty() == false && source.isEmpty() == false) {
                val sortKeys = keys.split(",").toTypedArray()
                val list = DataUtilKotlin.getDataListByPath(source)
                val dl = DataList(list)
                val sorted = dl.sortedByKeys(sortKeys, isAscending)
                JsonData.putStaticList(target, sorted)
            }

            return resultData
        }


        /**
         * Groups the list at the pair's target path by its source field, wraps the groups under
         * the relative target, and merges them into data. For example, source ".type" over
         * [{type:a},{type:b},{type:a}] yields {a:[2 items], b:[1 item]}.
         */
        fun buildSourceMap(sourceTarget: String, data: JsonData): JsonData {
            val groupedData = JsonData()
            val targetPath = ActionHolder.instance.extractTarget(sourceTarget)
            val relativeTarget: String = ActionHolder.instance.extractRelativeTarget(sourceTarget)
            var source: String = ActionHolder.instance.extractSource(sourceTarget)
            if (source.isNotEmpty() && targetPath.isNotEmpty()) {
                if (source[0] == '.') {
                    source = source.substring(1)
                }
                val dataList = data.getListAtPath(targetPath)
                val grouped: MutableMap<String, MutableList<JsonData>>
                // A colon-separated source sorts by every listed field but groups only by the
                // first one.
                if (source.contains(":")) {
                    val sourceKeys = source.split(":").toTypedArray()
                    val sorted = DataList(dataList).sortedByKeys(sourceKeys, true)
                    grouped = DataList(sorted).groupBy(sourceKeys[0])
                } else {
                    val sorted = DataList(dataList).sortedBy(source, true).items
                    grouped = DataList(sorted).groupBy(source)
                }
                for (groupKey in grouped.keys) {
                    groupedData.putDataList(groupKey, grouped[groupKey])
                }
                groupedData.wrapInPath(relativeTarget)
                // The merge changes data in place, and data is also the return value.
                data.deepReplace(groupedData)
            }
            return data
        }

        /**
         * Expects a non-empty stack, which resolveMapping always provides. One pair is handled
         * directly. With more pairs, the top pair is resolved first, the remaining pairs are
         * applied to each element of its "list", and then the outer pair is grouped.
         */
        fun resolveStack(sourceTargetStack: Stack<String>, data: JsonData): JsonData {
            var result: JsonData = data
            if (sourceTargetStack.size == 1) {
                val sourceTarget = sourceTargetStack.pop()
                val resp = buildSourceMap(sourceTarget, data)
                return resp
            }
            else {
                // Only the top pair is removed here. The remaining pairs are copied for each
                // element below.
                val sourceTarget = sourceTargetStack.pop()
                val targetPath: String = ActionHolder.instance.extractTarget(sourceTarget)
                val relativeTarget: String = ActionHolder.instance.extractRelativeTarget(sourceTarget)

                val resolvedAlias: JsonData = ActionHolder.instance.resolveDataPath(targetPath, data)
                val dataList = resolvedAlias.getDataList("list")

                if (sourceTargetStack.size > 0) {
                    for ((i, item) in dataList.withIndex()) {
                        // Each element needs its own copy, because the recursive call pops
                        // entries. addAll keeps the same order, so the same pair is on top for
                        // every element.
                        val stack = Stack<String>()
                        stack.addAll(sourceTargetStack)
                        val d = resolveStack(stack, item)
                        dataList[i] = d
                    }
                }
                resolvedAlias.putListAtPath(relativeTarget, dataList)
                val prevResultAlias = buildSourceMap(sourceTarget, resolvedAlias)
                // "list" and "key" are removed so that only the grouped output is merged back into
                // data.
                prevResultAlias.remove("list")
                prevResultAlias.remove("key")
                data.copyAllFrom(prevResultAlias)
            }
            return result
        }


        /**
         * Loads a request configuration and runs every entry listed under requestName on its own
         * thread. It waits for all of them, then merges each thread's temporary store entry into
         * data.
         */
        fun runRequests(requestName: String, data: JsonData) {
            val json = DataUtilKotlin.getOrLoadData(
                "MCSResponseManipulator",
                "MCSResponseManipulator.json"
            )
            // If the configuration is missing or empty, the method returns without doing anything.
            if (json == null || json.isEmpty()) return
            val ls = json.getDataList(requestName)
            if (ls != null && ls.isNotEmpty()) {
                // The latch is sized to one count per entry, and each thread counts down exactly
                // once in its finally block. await therefore returns even if a thread's action
                // throws.
                val completionLatch = CountDownLatch(ls.size)
                // Shared among the threads, which add to it under a lock. It is read only after
                // await, when the countDown calls have made every key visible to this thread.
                val keyss = HashSet<String>()
                for (item in ls) {
                    val t = RequestThread(requestName, keyss, data, item, completionLatch)
                    t.start()
                }
                try {
                    completionLatch.await()
                    for (key in keyss) {
                        // Each temporary entry is merged into data and then removed, so no
                        // per-request entry is left in the store.
                        val uiData = DataStore.getInstance().getData(key)
                        if (uiData != null) {
                            data.deepReplace(uiData)
                            DataStore.getInstance().removeCache(key)
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }


        /**
         * Worker for one request entry. data, item and latch must be non-null, because they are
         * dereferenced with !!.
         */
        class RequestThread(
            private val requestName: String?,
            private val set: HashSet<String>,
            private val data: JsonData?,
            private val item: JsonData?,
            private val latch: CountDownLatch?
        ) : Thread() {
            override fun run() {
                try {
                    // The key is requestName plus the current nanoTime, so each thread writes to
                    // its own store entry.
                    val modKey = requestName + System.nanoTime()
                    synchronized(set) {
                        set.add(modKey)
                    }
                    // Each thread gets its own copy of data, so the threads never change the
                    // caller's object or each other's.
                    DataStore.getInstance().putInMemory(modKey, data!!.copy())
                    val action = ActionHandler(null, item, null, null)
                    val actionData: JsonData = action.getActionData()
                    // Child actions use dmTempDataKey to resolve relative paths against this
                    // thread's copy (see runSyncActions).
                    actionData.putString("dmTempDataKey", modKey)
                    action.execute(null)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } finally {
                    // count down when done
                    latch!!.countDown()
                }
            }
        }

    }



}
