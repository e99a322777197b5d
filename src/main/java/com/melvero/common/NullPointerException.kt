/*
 * Declares an open unchecked exception with no message, free to subclass.
 */
package com.melvero.common

open class `ConstantKt$NullPointerException` : RuntimeException()
