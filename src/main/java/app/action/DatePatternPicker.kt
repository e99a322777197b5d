package app.action

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.fragment.app.FragmentManager
import app.util.InputSpec
import java.util.Locale

class DatePatternPicker(format: InputSpec, ccmdDateSetListener: OnFormattedListener) : DatePickerDialog.OnDateSetListener
{
    /**
     * Called when a date is set.
     *
     * @param picker      The picker associated with the dialog.
     * @param year        The selected year.
     * @param month       The selected month (0-11 for compatibility with Calendar)
     * @param dayOfMonth  The selected day of the month (1-31)
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int)
    {
        values["yyyy"] = year
        values["dd"] = dayOfMonth
        // The picker reports months as 0-11, while the pattern's "MM" holds 1-12.
        values["MM"] = month + 1
        rebuildFormattedDate()
        listener?.onFormatted(formattedDate)
    }

    interface OnFormattedListener
    {
        /**
         * Reports the date built from the picked values in the pattern's format.
         * @param formatted  The formatted date.
         */
        fun onFormatted(formatted: String)
    }

    // This is the actual format string for the entered value; for example, "MM-dd-yyyy"
    private var pattern: String = ""

    // Used in conjunction with pattern; for example, if pattern is "MM-dd-yyyy", separator
    // should be "-".  Note that if only one spec is used, an empty string is put here.
    private var separator: String? = ""

    // Maintains the picked values in insertion order, keyed by the pattern
    // spec ("MM", "dd", etc.).
    private val values: MutableMap<String, Int> = LinkedHashMap()

    // Holds the formatted date as it's built from pieces in "values".
    private var formattedDate: String = ""

    // The actual date picker used to pick the date.
    private var dialog: DatePickerFragment

    // Receives the formatted date once a date has been picked.
    private var listener: OnFormattedListener? = ccmdDateSetListener

    // Fields for the date picker to initialize values from a formatted date string.
    private var year = -1
    private var month = -1
    private var day = -1

    /**
     * Drops the trailing empty items of a list of strings.
     * @param list  The list to be filtered, in proper order.
     * @return  The list up to and including its last non-empty item.
     */
    private fun nonEmptyPrefix(list: List<String>) : List<String>
    {
        val it1 = list.listIterator(list.size)
        while (it1.hasPrevious())
        {
            if (it1.previous().isNotEmpty())
            {
                // previous() has just stepped back over the last non-empty item, so nextIndex() is
                // its index; for ["MM", "dd", ""] that is 1, and take(2) keeps "MM" and "dd".
                return list.take(it1.nextIndex() + 1)
            }
        }
        return emptyList()
    }

    /**
     * Reconstructs the formatted date as a string based on the pattern and values map.
     */
    private fun rebuildFormattedDate()
    {
        // Starts again from the pattern each time, so specs are replaced in a fresh copy rather
        // than in an earlier result.
        formattedDate = pattern
        for ((key, value) in values)
        {
            formattedDate =
                if (key == "MM" || key == "dd")
                {
                    // Month and day are padded to two digits, so 3 becomes "03"; Locale.ENGLISH
                    // keeps the digits ASCII whatever the device locale. The year is written
                    // unpadded.
                    formattedDate.replace(key, String.format(Locale.ENGLISH, "%02d", value))
                }
                else
                {
                    formattedDate.replace(key, value.toString())
                }
        }
    }

    /**
     * Takes the separator from the character that follows the leading spec of the format.
     */
    private fun extractSeparator(format: String): String?
    {
        try
        {
            if (format.length <= 2)
            {
                // A single two-letter spec has no separator
                return ""
            }
            else if (format.startsWith("MM") || format.startsWith("dd"))
            {
                // For "MM-dd-yyyy" this gives "-".
                return format[2].toString()
            }
            else if (format.length > 4 && format.startsWith("yyyy"))
            {
                // For "yyyy/MM/dd" this gives "/".
                return format[4].toString()
            }
        }
        catch (e: PatternException)
        {
            return null
        }
        return ""
    }

    /**
     * Extracts the formatted date into pieces and saves in a map indexed by the pattern spec.
     * @param formattedValue  The formatted date value to parse.
     */
    fun parseFormattedValue(formattedValue: String)
    {
        if (pattern.isEmpty())
        {
            return
        }
        if (formattedValue.isEmpty())
        {
            return
        }
        // An empty separator means the pattern is a single spec, so the whole value is that one
        // number.
        if (separator!!.isEmpty())
        {
            when (pattern)
            {
                "MM" ->
                    month = formattedValue.toInt() - 1
                "dd" ->
                    day = formattedValue.toInt()
                "yyyy" ->
                    year = formattedValue.toInt()
            }
            return
        }
        // Trailing empty pieces are dropped from both lists, which are then matched by position.
        val format = nonEmptyPrefix(pattern.split(separator!!))
        val values = nonEmptyPrefix(formattedValue.split(separator!!))
        for (i in format.indices)
        {
            when (format[i])
            {
                "MM" -> month = values[i].toInt() - 1
                "dd" -> day = values[i].toInt()
                "yyyy" -> year = values[i].toInt()
            }
        }
    }

    fun show(fragmentManager: FragmentManager, tag: String)
    {
        if (pattern.contains("yyyy") || pattern.contains("MM") || pattern.contains("dd"))
        {
            // -1 means nothing was parsed for that field, so the picker keeps its own default.
            if (year != -1)
            {
                dialog.setYear(year)
            }
            if (month != -1)
            {
                dialog.setMonth(month)
            }
            if (day != -1)
            {
                dialog.setDay(day)
            }
            dialog.show(fragmentManager, tag)
        }
    }

    init
    {
        this.pattern = format.string
        this.separator = extractSeparator(format.string)
        val firstRead: List<String> = format.string.split(separator!!)
        val patternList: List<String> = nonEmptyPrefix(firstRead)
        for (key in patternList)
        {
            values[key]
        }
        dialog = DatePickerFragment()
        dialog.setOnDateSetListener(this)
        // Only a pattern lacking one of the three specs is passed to the picker as its type.
        if (!(format.string.contains("MM") && format.string.contains("dd") &&
                format.string.contains("yyyy")))
        {
            dialog.setPickerType(pattern)
        }
    }
}
