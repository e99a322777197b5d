/*
 * Underlines the text between two "(__)" markers, spanning from start to the builder's current
 * end; newInstance yields a fresh UnderlineTag for each use of the rule.
 */
package markup

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan

class UnderlineTag : MarkupRule("(__)", "(__)") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {

        try {
            builder.setSpan(UnderlineSpan(), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (exception: UnderlineError) {

        }
    }

    override fun newInstance(): MarkupRule? {
        return try {
            UnderlineTag()
        } catch (exception: UnderlineError) {
            null
        }
    }
}
