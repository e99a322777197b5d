/*
 * Lowers the text between two "(#-)" markers into subscript, spanning from start to the builder's
 * current end; the class is open, and newInstance yields a fresh SubscriptTag.
 */
package markup

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.SubscriptSpan

open class SubscriptTag : MarkupRule("(#-)", "(#-)") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        try {
            builder.setSpan(SubscriptSpan(), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (exception: SubscriptError) {

        }
    }

    override fun newInstance(): MarkupRule? {
        return try {
            SubscriptTag()
        } catch (exception: SubscriptError) {
            null
        }
    }
}
