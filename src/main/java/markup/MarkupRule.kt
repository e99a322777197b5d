package markup

import android.text.SpannableStringBuilder
import app.util.ColorValue
import com.quaridor.ccmd.ui.UiElement

/**
 * Rule instances carry per-parse state (innerText, fontColor, element), so the formatter works on
 * copies from newInstance, not on the shared list entries.
 */
abstract class MarkupRule(val startText:String, val endText:String){

    lateinit var fontColor:ColorValue // not all text elements need text color
    var innerText = ""
    var element:UiElement? = null
    abstract fun newInstance(): MarkupRule?

    /**
     * Counts non-overlapping, case-insensitive matches, so "****" holds "**" twice.
     */
    private fun countOccurrences(input: String, find: String): Int {
        var startIndex = 0
        var counter = 0
        while (startIndex != -1) {
            startIndex = input.indexOf(find, startIndex, true)
            if (startIndex != -1) {
                counter++
                startIndex += find.length
            }
        }
        return counter
    }
    fun countMarkers(input:String): Pair<Int, Int>{
        return  Pair( countOccurrences(input, startText), countOccurrences(input, endText))
    }
    open fun getMarkupLength():Int{
        return startText.length + innerText.length + endText.length
    }
    open fun containsMarker( input: String): Boolean{
        val startIndex: Int = input.indexOf(startText, 0, true)
        if (startIndex == -1) { // start marker not found
            return false // return false
        }
        // searching input after the start marker for end marker
        val subInput: String = input.substring(startIndex + startText.length)
        return subInput.contains(endText, true)
    }
    open fun parse(input: String):String{
        var res = ""
        // the input is expected to begin with the start marker
        val subInput: String = input.substring(startText.length)

        // Greedy first: take everything up to the last end marker, so "**a** and **b**" gives "a**
        // and **b".
        var endIndex = subInput.lastIndexOf(this.endText)
        innerText = if (endIndex == -1) {
            ""
        } else {// sub string excluding start and end markers
            // endIndex is relative to subInput, so it is shifted by the start marker length.
            input.substring(startText.length, endIndex + startText.length)
        }
        // Checking for non nesting rules, when both start
        // and end markers have same count and contains more then 0 switch to more forgiving rules
        val countRes = countMarkers(innerText)
        // Balanced markers inside the greedy text mean two sibling spans, so cut at the first end
        // marker instead, giving "a".
        if (countRes.first == countRes.second && countRes.first > 0) {
            endIndex = subInput.indexOf(endText)
            // extracting inner text between markers
            innerText = if (endIndex != -1) { // same as above
                input.substring(startText.length, endIndex + startText.length)
            } else {
                ""
            }
        }
        res = innerText
        return res
    }

    open fun matchesStart(input: String): Boolean{
        return input.startsWith(startText, true)
    }

    open fun applySpan(start:Int, builder:SpannableStringBuilder){
    }

}
