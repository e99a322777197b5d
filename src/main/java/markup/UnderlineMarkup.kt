/*
 * An underline markup rule marked by "__" on both sides. newInstance returns a new UnderlineMarkup
 * rather than this one.
 */
package markup

import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.UnderlineSpan

class UnderlineMarkup : MarkupRule("__", "__") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // The underline covers start through the builder's length at the time of the call, so text
        // appended later is not underlined.
        builder.setSpan(UnderlineSpan(), start, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun newInstance(): MarkupRule {
        return UnderlineMarkup()
    }
}
