/*
 * Holds three paths and resolves them on read through resolveAttribute, so setters store the raw
 * path and getters return the resolved value.
 */
package app.rewards

open class ExpressionFields : DataNode() {
    private var primaryPath = ""
    private var secondaryPath = ""
    private var tertiaryPath = ""

    /**
     * Returns null instead of throwing when resolution raises FieldException; the same holds for
     * the other two getters.
     */
    fun getPrimaryPath(): String? {
        return try {
            resolveAttribute(primaryPath)
        } catch (unused: FieldException) {
            null
        }
    }

    fun getTertiaryPath(): String? {
        return try {
            resolveAttribute(tertiaryPath)
        } catch (unused: FieldException) {
            null
        }
    }

    fun getSecondaryPath(): String? {
        return try {
            resolveAttribute(secondaryPath)
        } catch (unused: FieldException) {
            null
        }
    }

    /**
     * Stores the path unresolved; resolution happens only when the matching getter is called.
     */
    fun setPrimaryPath(str: String) {
        try {
            primaryPath = str
        } catch (unused: FieldException) {
        }
    }

    fun setTertiaryPath(str: String) {
        try {
            tertiaryPath = str
        } catch (unused: FieldException) {
        }
    }

    fun setSecondaryPath(str: String) {
        try {
            secondaryPath = str
        } catch (unused: FieldException) {
        }
    }
}
