/*
 * Raises the text between two "(#+)" markers into superscript, spanning from start to the
 * builder's current end; newInstance yields a fresh SuperscriptTag for each use.
 */
package markup

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.SuperscriptSpan

class SuperscriptTag : MarkupRule("(#+)", "(#+)") {


    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        try {
            builder.setSpan(SuperscriptSpan(), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (exception: SuperscriptError) {

        }
    }

    override fun newInstance(): MarkupRule? {
        return try {
            SuperscriptTag()
        } catch (exception: SuperscriptError) {
            null
        }
    }
}
