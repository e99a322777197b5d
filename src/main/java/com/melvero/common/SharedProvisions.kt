/*
 * Declares four read-only service properties every implementer must supply, plus a nested open
 * RuntimeException subclass.
 */
package com.melvero.common

import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.util.IUtil

interface SharedProvisions {

    val dataManager : IDataManager
    val evaluator : IEvaluator
    val util : IUtil
    val bindingManager : IBindingManager
    open class ArrayOutOfBoundsException : RuntimeException()
}
