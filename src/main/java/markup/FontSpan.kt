/*
 * A TypefaceSpan that forces a given Typeface whenever text is measured or drawn. If the paint's
 * previous typeface had bold or italic that the new one lacks, it keeps that look by faking bold
 * and skewing the glyphs.
 */
package markup

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class FontSpan(newType: Typeface) : TypefaceSpan("") {
    private val typeface: Typeface = newType

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds, typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint, typeface)
    }

    private fun applyTypeface(paint: Paint, typeface: Typeface) {
        val oldStyle: Int
        val old = paint.typeface
        oldStyle = old?.style ?: 0
        val newStyle = typeface.style

        // These are the style bits set on the old typeface but missing from the new one; a
        // BOLD_ITALIC paint given a plain face keeps both bits, so both fakes apply.
        val fake = oldStyle and newStyle.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
