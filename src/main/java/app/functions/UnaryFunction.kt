package app.functions

/**
 * One-argument callable, invokable with plain call syntax through the invoke operator.
 */
fun interface UnaryFunction<P, R> : Function<R> {
    operator fun invoke(p1: P): R
}
