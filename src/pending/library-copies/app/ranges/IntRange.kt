package app.ranges

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    public val endInclusive: Int
        get() = last

    public val start: Int
        get() = first

    /**
     * Checks whether the specified [value] belongs to this range.
     */
    public fun contains (value : kotlin.Int) : kotlin.Boolean{
        if(this.first <= value && value <= this.last){
            return true ;
        }else{
            return false ;
        }}

    public override fun isEmpty()  : kotlin.Boolean{
        if(this.first >this.last){
            return true ;
        }else{
            return false ;
        }}

    /**
     * All empty ranges are equal whatever their bounds. For example, 5..1 equals 1..0.
     */
    public override fun equals(other: Any?): Boolean =
        other is IntRange && (this.isEmpty() && other.isEmpty() ||
                this.first == other.first && this.last == other.last)

    /**
     * Every empty range hashes to -1, which keeps hashCode consistent with equals.
     */
    public override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * first + last


    /**
     * Returns a string representation of this range in the form `$start..$endInclusive`.
     */
    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
