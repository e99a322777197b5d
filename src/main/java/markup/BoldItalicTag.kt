/*
 * Shows the text between two "(***)" markers as both bold and italic by stacking a bold and an
 * italic style span over one range; newInstance hands out a fresh BoldItalicTag.
 */
package markup

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class BoldItalicTag : MarkupRule("(***)", "(***)") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // Both spans run from start to the builder's current length, so they cover whatever was
        // appended after start.
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun newInstance(): MarkupRule? {
        return try {
            BoldItalicTag()
        } catch (exception: BoldItalicError) {
            null
        }
    }
}
