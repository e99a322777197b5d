/*
 * Marks text between "(*)" markers italic, from the given start offset to the builder's end.
 */
package markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

class ItalicMarkup():  MarkupRule("(*)", "(*)"){

	override fun applySpan( start:Int, builder: SpannableStringBuilder) {
		builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
	}

	/**
	 * True exactly when the input begins with "(*)", whatever the inner check decides: "(*)a(*)"
	 * gives true, "x(*)" gives false.
	 */
	override  fun matchesStart(input: String): Boolean{
        val index = input.indexOf(startText)
        if (index == 0) {
            val nextIndex = index + 1
            if (nextIndex < input.length && input[nextIndex] != '*') {
                return true
            }
        }
        return index == 0
    }
    override fun newInstance() = ItalicMarkup()
}
