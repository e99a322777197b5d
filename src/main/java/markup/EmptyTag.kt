/*
 * A rule with empty start and end markers whose applySpan sets no span, so its text is left
 * unstyled.
 */
package markup

import android.text.SpannableStringBuilder

class EmptyTag : MarkupRule("", "") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        try {

        } catch (exception: EmptyTagError) {

        }

    }

    override fun newInstance(): MarkupRule? {
        return try {
            EmptyTag()
        } catch (exception: EmptyTagError) {
            null
        }
    }
}
