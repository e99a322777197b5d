/*
 * An italic markup rule marked by "*" at both the start and the end.
 */
package markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan

class StarItalicMarkup : MarkupRule("*", "*") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // The italic runs from start to the builder's length at the time of the call. The
        // exclusive flags keep text inserted later at either edge from becoming italic.
        builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun newInstance(): MarkupRule {
        return StarItalicMarkup()
    }
}
