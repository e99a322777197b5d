package app.ranges

public fun IntProgression.step(step: Int): IntProgression {
    // The step argument must be positive. The progression's own direction decides the sign.
    checkStepIsPositive(step > 0, step)
    // A descending progression keeps descending. For example, (10 downTo 1).step(3) gets step -3.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}


/**
 * Returns a range from this value up to but excluding the specified [to] value.
 *
 * The returned range does not include the [to] value, so `end` of it is equal to the passed [to] value decremented by one.
 * It is empty when `from >= to`.
 *
 * Returns an empty range if the [to] value is less than or equal to [Int.MIN_VALUE].
 */
public infix fun Int.until(to: Int): IntRange {
    // Int.MIN_VALUE - 1 would wrap to Int.MAX_VALUE and give a huge range instead of an empty one.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY // until will overflow, empty is expected
    return IntRange(this, to - 1)
}
/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 *
 * The progression includes the initial value and the final value if it is encountered during iteration.
 *
 * The progression starts with the [Int] value and decrements with each step by 1.
 *
 * @return Progression starting with the [Int] value, decremented by 1 on each step down to [to]. The [to] value is included if encountered.
 */
public infix fun Int.downTo(to: Int): IntProgression {
    // If to is greater than this value, the progression is empty.
    return IntProgression.fromClosedRange(this, to, -1)
}


/**
 * Ensures that this value lies in the range [minimumValue]..[maximumValue].
 *
 * @return This value if it's in the range, or the range endpoint it lies outside the range.
 * Throws [IllegalArgumentException] if [minimumValue] is greater than [maximumValue].
 */

public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Inverted bounds are rejected before clamping. For example, 15.coerceIn(0, 10) returns 10 and
    // -3.coerceIn(0, 10) returns 0.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

// Returns the larger of this value and [other].
public  fun Int.maxOf(other: Int): Int {
    if ( this > other ) return this else return other
}

public  fun Long.maxOf(other: Long) : Long {
    if ( this > other ) return this else return other
}


// Returns the smaller of this value and [other].
public  fun Int.minOf(other: Int): Int {
    if ( this > other ) return other else return this
}


public  fun Long.minOf(other: Long) : Long {
    if ( this > other ) return other else return this
}
