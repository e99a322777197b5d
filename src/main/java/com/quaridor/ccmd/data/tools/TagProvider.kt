package com.quaridor.ccmd.data.tools

import app.data.DataStore
import app.data.JsonData

/**
 * What the Branch link that brought the user carries for the member API: its tags (sent as the
 * "tags" header of login, signup and password change) and its custom link data (sent as the
 * referral attributes of signup, card order and member attributes).
 */
object TagProvider {

    /** The link's "~tags" (kept as "tags" in BranchParamData), or "". */
    @JvmStatic
    fun getTags(): String = DataStore.getInstance().getData("BranchParamData")?.getStringOrEmpty("tags") ?: ""

    /**
     * The custom keys of the referring params as {name, value} entries; Branch's own keys
     * (starting with $, ~ or +) are left out.
     */
    @JvmStatic
    fun getReferringMembers(referringParams: JsonData): ArrayList<JsonData> {
        val members = ArrayList<JsonData>()
        for (key in referringParams.getKeys()) {
            if (key.startsWith("$") || key.startsWith("~") || key.startsWith("+")) {
                continue
            }
            val entry = JsonData()
            entry.putString("name", key)
            entry.putString("value", referringParams.getStringOrEmpty(key))
            members.add(entry)
        }
        return members
    }
}
