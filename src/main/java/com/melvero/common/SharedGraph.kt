/*
 * Stores the four services given to its constructor and exposes them as the SharedProvisions
 * properties.
 */
package com.melvero.common

import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.util.IUtil

class SharedGraph(
        override val dataManager: IDataManager,
        override val evaluator: IEvaluator,
        override val util: IUtil,
        override val bindingManager: IBindingManager
) : SharedProvisions {
    /**
     * A separate type from SharedProvisions.ArrayOutOfBoundsException; catching one does not catch
     * the other.
     */
    open class ArrayOutOfBoundsException : RuntimeException()
}
