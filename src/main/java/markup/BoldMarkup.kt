/*
 * Marks text between "**" markers bold with one style span running from the given start offset to
 * the builder's current end.
 */
package markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

open class BoldMarkup(): MarkupRule("**", "**"){

	override fun applySpan( start:Int, builder: SpannableStringBuilder) {
			builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
	}
    override fun newInstance() = BoldMarkup()
}
