package app.data

object ActionHolder {
    val instance = ActionParser()
    class ActionParser {

        // Builds a fresh JsonData around the list found at the path. The first dot segment is
        // treated as a scope prefix and dropped unless the path starts with ".":
        // "local.items.name" and ".items.name" both read "items.name".
        fun resolveDataPath(path: String, data: JsonData): JsonData {
            val split = path.split(".")
            if(split.isEmpty()) return JsonData()
            val localPathPrefix = if(!path.startsWith(".")) split[0] else ""
            val cleanPath = path.removePrefix("$localPathPrefix.")
            return JsonData().also {
                val value = data.getListAtPath(cleanPath)
                // The same list is stored under both the fixed key "list" and the cleaned path,
                // and the path itself is kept under "key".
                it.putDataList("list", value)
                it.putString("key", cleanPath)
                it.putDataList(cleanPath, value)
            }
        }

        // Drops the leading scope segment, then takes the text before "_" and returns its part
        // before "|". For example, "ctx.a|b_c" gives "a". Any input without exactly one "_" and
        // one "|" gives "".
        fun extractTarget(sourceTarget: String): String{
            val keysString= if(sourceTarget.startsWith(".")) sourceTarget.substring(1) else  sourceTarget.replace(sourceTarget.split(".")[0] + ".", "")
            var value = ""
            var right = ""
            if(keysString.contains("_")) {
                val split = keysString.split("_")
                if (split.size != 2) return ""
                value = split[0]
            }
            if(value.contains("|")) {
                val split = value.split("|")
                if (split.size != 2) return ""
                right = split[0]
            }
            return right
        }

        // Counterpart of extractTarget, with no scope stripping. It returns the part after "|" in
        // the text before "_", so "a|b_c" gives "b", and malformed input gives "".
        fun extractSource(sourceTarget: String): String{
            var value = ""
            var left = ""
            if(sourceTarget.contains("_")) {
                val split = sourceTarget.split("_")
                if (split.size != 2) return ""
                value = split[0]
            }
            if(value.contains("|")) {
                val split = value.split("|")
                if (split.size != 2) return ""
                left = split[1]
            }
            return left
        }

        // "a, b" with keys "k1, k2" becomes "a|k1,b|k2". The key list needs at least as many
        // entries as the source list, or indexing throws.
        fun joinSourceKeys(actionData: JsonData): String{
            var source = actionData.getStringOrEmpty("source")
            val key = actionData.getStringOrEmpty("key")
            val multipleSources = source.split(",")
            val multipleKeys = key.split(",")
            // Pair each source with the key at the same position as "source|key"
            source = multipleSources.withIndex().joinToString(",") { (index, mSource) -> "${mSource.trim()}|${multipleKeys[index].trim()}" }
            return source
        }


        // Returns the text after "_", with its scope segment removed unless it already starts with
        // ".". For example, "a_ctx.items" gives ".items". Input without exactly one "_" gives "".
        fun extractRelativeTarget(sourceTarget: String): String{
            var right = ""
            if(sourceTarget.contains("_")) {
                val split = sourceTarget.split("_")
                if (split.size != 2) return ""
                right = split[1]
                if(!right.startsWith(".")) right = right.replace(right.split(".")[0], "")
            }
            return right
        }

        // Keeps outer loop indexes by shifting any existing value one "super." level up,
        // recursively. If index=2 and super.index=1 already exist, putting 5 gives index=5,
        // super.index=2 and super.super.index=1.
        fun putSuperIndex(data: JsonData?, phrase: String, index: Int): JsonData {
            if(data != null && data.hasKey(phrase)) return putSuperIndex(data, "super.$phrase", data.getInt(phrase, 0)).apply { putInt(phrase, index) }
            return (data ?: JsonData()).apply { putInt(phrase, index) }
        }

        // Each key under "loopIndexes" swaps "[.key]" for its stored value, so "items[.i].name"
        // with i=3 becomes "items[3].name". With no local data, the path is returned unchanged.
        fun replaceLoopIndexes(path: String, localData: JsonData?): String{
            val loopIndexes = localData?.getChild("loopIndexes")
            var actualPath = path
            loopIndexes?.getKeys()?.forEach { key ->
                actualPath = actualPath.replace("[.${key}]", "[${loopIndexes.getStringOrEmpty(key)}]")
            }
            return actualPath
        }

        // Makes relative paths absolute, with source plus a loop index or dictionary key in
        // between. With source "items" and loopIndex 2, ".name" becomes "items[2].name". With
        // dictionaryKey "k" instead, it becomes "items.k.name".
        fun rewriteActionPaths(actionData: JsonData, source: String, loopIndex: Int?, dictionaryKey: String?, tempDataKey: String) {
            val path = when {
                loopIndex != null -> "[${loopIndex}]"
                dictionaryKey != null -> ".$dictionaryKey."
                else -> ""
            }
            val allowedKeys = listOf("source", "value", "target")
            actionData.getKeys().forEach { key ->
                if (allowedKeys.contains(key)) {
                    val value = actionData.getStringOrEmpty(key)
                    // Spaces are stripped before matching, so ". name" is treated like ".name".
                    // Allowed keys are written back even when they end up empty.
                    var newValue = value.replace(" ", "")
                    if (newValue.isNotEmpty()) {
                        //Rewrite Source
                        if (newValue == ".") newValue = if (path.isNotEmpty() && path.first() == '.') "$source${path.dropLast(1)}" else "$source$path"
                        if (newValue[0] == '.') newValue = if (path.isNotEmpty() && path.first() == '.') "$source$path${newValue.substringAfter('.', "")}" else "$source$path${".${newValue.substringAfter('.', "")}"}"
                        //Rewrite QuerySyntax
                        if (newValue == "|~.~|") newValue = if (path.isNotEmpty() && path.first() == '.') "|~ $source${path.dropLast(1)} ~|" else "|~ ($source$path) ~|"
                        if (newValue.startsWith("|~.")) newValue = if (path.isNotEmpty() && path.first() == '.') "|~ $source$path${newValue.substringAfter('.', "")}" else "|~ $source${path}${".${newValue.substringAfter('.', "")}"}"
                        //Rewrite the tempKey
                        newValue = newValue.replace("#", tempDataKey)
                    }
                    actionData.putString(key, newValue) // Update only allowed paths
                }
            }
            actionData.putString("dmTempDataKey", tempDataKey)
            //Rewrite Source keys of subActions
            if (actionData.getStringOrEmpty("cmd").equals("SWITCH", true)) {
                // Nested SWITCH case actions are rewritten with the same source, index and temp
                // key, down to any depth.
                actionData.getDataList("cases").forEach { case ->
                    case.getDataList("actions").forEach { action ->
                        rewriteActionPaths(action, source,  loopIndex, dictionaryKey, tempDataKey)
                    }
                }
            }
        }

        // Returns null, not the data, when putInt throws ContentIndexException. A null input also
        // returns null.
        fun putIndexSafely(data: JsonData?, phrase: String, index: Int): JsonData? {
            return try {
                data?.putInt(phrase, index)
                data
            } catch (e: ContentIndexException) {
                null
            }
        }
    }
}
