/*
 * Serializable base request whose subclasses implement header storage through putHeader.
 */
package com.melvero.common.network

import java.io.Serializable

abstract class BaseHttpRequest: Serializable {
    class IOException : RuntimeException()
    abstract fun putHeader(key: String, value: String)

}
