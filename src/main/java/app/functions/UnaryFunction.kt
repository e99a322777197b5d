/*
 * Declares a one-argument callable returning R, usable with call syntax.
 */
package app.functions

interface UnaryFunction<P, R> : Function<R> {
    operator fun invoke(p1: P): R
}
