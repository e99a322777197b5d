/*
 * Declares a lookup of a named array item's selected index, returned as a string.
 */
package com.melvero.common.data

interface IBindingManager {
    class NullPointerException : RuntimeException()
    fun getSelectedIndexFoArrayItem(name : String) : String
}
