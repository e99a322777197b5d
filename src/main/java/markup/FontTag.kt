/*
 * Sets a font face, a text size, or both, on the text between "(#F params)" and "(#F)". parse
 * splits the opening marker's parameters into a font name and a size, keeps them in fields and
 * returns the enclosed text. applySpan then adds a FontSpan when a name was found and an
 * AbsoluteSizeSpan when a size was found, each covering start to the builder's end.
 * getMarkupLength reports the characters the tag took in the input.
 */
package markup

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import app.error2.FontLoader
import app.util.SizeValue
import java.util.Locale

class FontTag : MarkupRule("(#F ", "(#F)") {

    /**
     * Set only by parse from a parameter without a digit; while null or empty, applySpan skips the
     * font span.
     */
    private var fontName: String? = null
    /**
     * Set only by parse from a parameter containing a digit; applySize resolves it against the
     * base width.
     */
    private var sizeScale: SizeValue? = null
    private var textLength = 0

    /**
     * Matches any string holding at least one digit, such as "14" or "1.5x", but not "Arial".
     */
    private val digitPattern = "(.)*(\\d)(.)*".toRegex()

    private fun applyFont(start: Int, builder: SpannableStringBuilder) {
        try {
            // Any failure here, such as a null typeface reaching the !! below, is printed and
            // leaves the text without a font span.
            val typefaces = FontLoader.typefaces

            var typeface = typefaces["OPENSANS-REGULAR"]
            // The name is matched upper-cased; unknown names fall back to OPENSANS-REGULAR.
            if (typefaces[fontName!!.uppercase(Locale.ROOT)] != null) {
                typeface = typefaces[fontName!!.uppercase(Locale.ROOT)]
            }

            builder.setSpan(FontSpan(typeface!!), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applySize(start: Int, builder: SpannableStringBuilder) {

        try {

            // Width comes from the "width" ResizeListener stores in the element data, or 100 if there is no element or
            // width; a non-numeric width throws and no size span is set.
            val baseWidth: Int = if (element == null) {
                100

            } else {
                if (TextUtils.isEmpty(element!!.getData().getStringOrEmpty("width"))) {
                    100
                } else {
                    element!!.getData().getStringOrEmpty("width").toInt()
                }
            }

            // resolve turns the size parameter and the base width into the size handed to
            // AbsoluteSizeSpan.
            val textSize = sizeScale!!.resolve(baseWidth)

            builder.setSpan(AbsoluteSizeSpan(textSize), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // Font and size are independent, so a tag may set either one, both or neither.
        if (!TextUtils.isEmpty(fontName)) {
            applyFont(start, builder)
        }
        if (sizeScale != null) {
            applySize(start, builder)
        }
    }

    override fun parse(input: String): String {

        val startMarkerIndex = input.indexOf(startText, 0, true)
        // The first ")" closes the opening marker, so the parameters run from after "(#F " up to
        // it.
        val endMarkerIndex = input.indexOf(")", 0, true)
        // The last "(#F)" is taken first so that nested font tags stay inside the enclosed text.
        val endDeloxIndex = input.lastIndexOf(endText, input.length, true)
        var tag = ""
        if (endDeloxIndex != -1) {
            tag = input.substring(endMarkerIndex + 1, endDeloxIndex)
        }
        innerText = tag

        val markupCounter = countMarkers(innerText)

        if (markupCounter.first == markupCounter.second) {
            if (markupCounter.first > 0) {
                // This is the same inner-text choice as ColorTag.parse: if the text up to the last
                // end marker shows an end marker before a start marker, the text is cut at the
                // first "(#F)" in the input instead.
                if (innerText.indexOf(startText, 0, true) > innerText.indexOf(endText, 0, true)) {
                    val possibleEndDlox = input.indexOf(endText, 0, true)
                    if (possibleEndDlox != -1) {
                        val tag = input.substring(endMarkerIndex + 1, possibleEndDlox)
                        innerText = tag
                    } else {
                        innerText = ""
                    }
                }

            }
        }
        // Unlike ColorTag, an empty parameter string gets no default, so fontName and sizeScale
        // stay unset.
        val markupText = input.substring(startMarkerIndex + startText.length, endMarkerIndex)

        if (!TextUtils.isEmpty(markupText)) {
            textLength = markupText.length
        }

        val cleanupText = markupText.trim()

        // The string is split on single whitespace characters and trailing empties are dropped;
        // only the first two entries are read below.
        val fontParams = cleanupText.split("\\s".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()

        // A parameter containing a digit is the size, any other one is the font name
        var sizeText = ""
        // "(#F Arial 14)" and "(#F 14 Arial)" both give fontName "Arial" and size "14"; if both
        // parameters contain digits, the second one wins as the size.
        if (fontParams.isNotEmpty()) {

            val size = fontParams[0].trim()
            if (size.matches(digitPattern)) {
                sizeText = size
            } else {
                fontName = size
            }

            if (fontParams.size > 1) {
                val family = fontParams[1].trim()
                if (family.matches(digitPattern)) {
                    sizeText = family
                } else {
                    fontName = family
                }
            }
        }

        if (sizeText.isNotEmpty()) {
            sizeScale = SizeValue(sizeText)
        }
        return innerText
    }

    override fun newInstance(): MarkupRule? {
        return try {
            FontTag()
        } catch (exception: FontError) {
            null
        }
    }

    //! Return length of markup text
    override fun getMarkupLength(): Int {
        // The extra 1 is the ")" after the parameters; "(#F Arial)x(#F)" gives 4 + 1 + 4 + 1 + 5 =
        // 15.
        return startText.length + innerText.length + endText.length + 1 + textLength
    }
}
