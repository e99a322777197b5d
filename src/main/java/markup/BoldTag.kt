/*
 * Bolds the text between two "(**)" markers; the class is open, and newInstance returns a new
 * BoldTag on each call.
 */
package markup

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

open class BoldTag : MarkupRule("(**)", "(**)") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        try {
            // The span ends at the builder's current length, so it covers all the text appended
            // since start.
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (exception: BoldError) {

        }

    }

    override fun newInstance(): MarkupRule? {
        return try {
            BoldTag()
        } catch (exception: BoldError) {
            null
        }
    }
}
