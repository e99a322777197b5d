/*
 * Declares expression evaluation to a string or a Boolean, each optionally against a binding map
 * of names to values.
 */
package com.melvero.common.evaluator

interface IEvaluator {
    class NullPointerException : RuntimeException()
    fun evaluate(expression: String): String
    fun evaluate(expression: String, bindingContext: Map<String, Any>): String
    fun evaluateToBool(expression: String): Boolean
    fun evaluateToBool(expression: String, bindingContext: Map<String, Any>): Boolean
}
