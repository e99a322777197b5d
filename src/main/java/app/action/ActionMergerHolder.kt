/*
 * Copies request parameter groups from the parent action's "actionsData" child onto the child
 * action's data, then sets the child's "apiActionsFileName" from the parent. The child object is
 * changed in place and also returned.
 */
package app.action

import app.data.JsonData

class ActionMergerHolder {
    companion object ActionMerger {
        fun mergeActionData(childActionData: JsonData, parentActionData: JsonData): JsonData {
            // With no "actionsData" child on the parent, every takeIf chain yields null and only
            // the file name gets set.
            val actionsData = parentActionData.getChild("actionsData")
            actionsData?.takeIf { it.hasKey("postParams") }
                ?.let { childActionData.putChild("postParams", it.getChild("postParams")) }
            actionsData?.takeIf { it.hasKey("queryParams") }
                ?.let { childActionData.putChild("queryParams", it.getChild("queryParams")) }
            actionsData?.takeIf { it.hasKey("pathParams") }
                ?.let { childActionData.putChild("pathParams", it.getChild("pathParams")) }
            actionsData?.takeIf { it.hasKey("pathParams") }
                ?.let { childActionData.putChild("pathParams", it.getChild("pathParams")) }
            childActionData.putString(
                "apiActionsFileName",
                parentActionData.getStringOrEmpty("apiActionsFileName")
            )
            return childActionData;
        }
    }
}
