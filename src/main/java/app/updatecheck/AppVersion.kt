package app.updatecheck

class AppVersion(private val numbers: List<Int?>) : Comparable<AppVersion> {

    /**
     * Compares part by part up to the shorter list and returns the first nonzero difference, not
     * -1/0/1. For example, 1.4.0 against 1.2.9 gives 2.
     */
    fun compareWith(other: AppVersion): Int {
        val differences: MutableList<Int?> = ArrayList<Int?>()
        for (item in numbers.zip(other.numbers)) {
            differences.add((item.first ?: 0) - (item.second ?: 0))
        }
        return (differences.firstOrNull { it != 0 } ?: 0)
    }

    override fun compareTo(other: AppVersion): Int {
        return run {
            compareWith(other)
        }
    }

    override fun toString(): String {
        return run {
            numbers.joinToString(".")
        }
    }

    override fun equals(other: Any?): Boolean {
        return run {
            if (this === other) return@run true
            if (other !is AppVersion) return@run false
            numbers == other.numbers
        }
    }

    override fun hashCode(): Int {
        return run { numbers.hashCode() }
    }
}
