/*
 * Marks text between "***" markers bold and italic, laying both style spans from the given start
 * offset to the builder's current end.
 */
package markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

class BoldItalicMarkup(): MarkupRule("***", "***"){
	override fun applySpan( start:Int, builder: SpannableStringBuilder) {
		builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
	}
    override fun newInstance() = BoldItalicMarkup()

}
