package app.functions;

import kotlin.Unit;

/**
 * A deferred call run for its effect; the lambdas given for it return the result of a method
 * typed kotlin.Unit.
 */
public interface ResultSupplier {
    Unit invoke();
}
