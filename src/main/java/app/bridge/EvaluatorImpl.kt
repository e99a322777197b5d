/*
 * Exposes template resolution and boolean condition evaluation through IEvaluator, delegating to
 * ExpressionUtils and ConditionEvaluator.
 */
package app.bridge

import com.quaridor.ccmd.data.tools.ConditionEvaluator
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.melvero.common.evaluator.IEvaluator

class EvaluatorImpl : IEvaluator {
    override fun evaluate(expression: String): String =
        ExpressionUtils.resolveTemplateNoParams(expression)
    /**
     * The data map is converted with toDataObject, so a conversion that throws LinearComponent
     * passes empty data to the template instead of failing.
     */
    override fun evaluate(expression: String, data: Map<String, Any>): String =
        ExpressionUtils.resolveTemplate(expression, data.toDataObject())

    /**
     * If ConditionEvaluator throws LinearComponent, the result is false, indistinguishable from a
     * condition that does not hold.
     */
    override fun evaluateToBool(expression: String): Boolean =
        try {
            ConditionEvaluator(expression).transformToBool()
        } catch (e: LinearComponent) {
            false
        }
    /**
     * Uses the same false fallback as the one-argument form, and converts data as evaluate does.
     */
    override fun evaluateToBool(expression: String, data: Map<String, Any>): Boolean =
        try {
            ConditionEvaluator(expression, data.toDataObject()).transformToBool()
        } catch (e: LinearComponent) {
            false
        }
}
