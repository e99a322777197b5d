/*
 * Base for reward nodes: it resolves a path as a template expression and forwards API loads to the
 * shared DataLoader instance.
 */
package app.rewards

import app.data.DataLoader
import app.data.JsonData
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.data.DataLoadHelperInterface

open class DataNode {
    private var children: MutableList<DataNode> = ArrayList()

    fun resolveAttribute(path: String): String {

        // Wrapping the path in these markers makes resolveTemplate treat it as an expression to
        // evaluate.
        val attribute = "|~ $path ~|"

        val resolved = ExpressionUtils.resolveTemplate(attribute, null)

        return resolved
    }

    fun loadData(
        ccmdActivity: CcmdActivity?,
        apiName: String,
        loadData: JsonData,
        dataLoadHelper: DataLoadHelperInterface
    ) {
        DataLoader.instance.loadApiWithHelper(ccmdActivity, apiName, loadData, dataLoadHelper)
    }
}
