/*
 * Exposes a shared graph's data manager, evaluator, binding manager and util through companion
 * accessors, and declares a module that reports no action handler, permission or init step. init
 * stores the graph in the top-level mSharedGraph, and every accessor reads it anew on each call,
 * so init must run before any accessor is used.
 */
package com.melvero.common

import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.module.Module
import com.melvero.common.util.IUtil

class CommonInit : Module()
{
    companion object
    {
        // A later init call redirects this and the other accessors to the new graph.
        val dataManager: IDataManager
            get() = mSharedGraph.dataManager

        val evaluator: IEvaluator
            get() = mSharedGraph.evaluator

        val bindingManager: IBindingManager
            get() = mSharedGraph.bindingManager

        val util: IUtil
            get() = mSharedGraph.util

        // Calling an accessor before this throws, because mSharedGraph is lateinit.
        fun init(sharedGraph: SharedGraph)
        {
            mSharedGraph = sharedGraph
        }
    }

    class NullPointerException : RuntimeException()

    override fun hasActionHandler(): Boolean
    {
        return false
    }

    override fun isPermission(): Boolean
    {
        return false
    }

    override fun hasInit(): Boolean
    {
        return false
    }

    override fun writeModuleVersion()
    {
        writeModuleVersion("CCMDCommon", "1.1.0")
    }
}
