/*
 * Colours the text between "(#C name)" and "(#C)". parse reads the colour name from the opening
 * marker, stores it in fontColor and returns the enclosed text. applySpan later paints start to
 * the builder's end with that colour, and getMarkupLength reports how many input characters the
 * whole tag took.
 */
package markup

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import app.util.ColorValue

class ColorTag : MarkupRule("(#C ", "(#C)") {

    /**
     * Length of the colour name in the opening marker, counted into getMarkupLength; it stays 0
     * when the name is empty.
     */
    private var textLength = 0

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {

        try {
            val textColor = fontColor.value
            builder.setSpan(ForegroundColorSpan(textColor), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (exception: ColorError) {

        }

    }

    override fun newInstance(): MarkupRule? {
        return try {
            ColorTag()
        } catch (exception: ColorError) {
            null
        }

    }

    override fun parse(input: String): String {

        val startMarkerIndex = input.indexOf(startText, 0, true)
        // The first ")" in the input closes the opening marker, so the colour name runs from after
        // "(#C " up to it.
        val endMarkerIndex = input.indexOf(")", 0, true)
        // The last "(#C)" is taken first so that nested colour tags stay inside the enclosed text.
        val endDeloxIndex = input.lastIndexOf(endText, input.length, true)
        var tag = ""
        if (endDeloxIndex != -1) {
            tag = input.substring(endMarkerIndex + 1, endDeloxIndex)
        }
        innerText = tag

        val markupCounter = countMarkers(innerText)

        if (markupCounter.first == markupCounter.second) {
            if (markupCounter.first > 0) {

                // Text from the last end marker can span sibling tags: "(#C red)a(#C)b(#C
                // blue)c(#C)" first gives "a(#C)b(#C blue)c", where an end marker comes before a
                // start marker, so it is cut at the first "(#C)" to "a".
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

        // An empty name becomes "Black" and textLength stays 0; otherwise the name is trimmed
        // before ColorValue receives it.
        var markupText = input.substring(startMarkerIndex + startText.length, endMarkerIndex)
        if (!TextUtils.isEmpty(markupText)) {
            textLength = markupText.length
        } else {
            markupText = "Black"
        }
        val cleanupText = markupText.trim()

        val params = cleanupText

        val newValue = ColorValue(params, "Black")
        fontColor = newValue

        return innerText
    }

    //! Return length of markup text
    override fun getMarkupLength(): Int {
        // The extra 1 is the ")" closing the opening marker; "(#C red)hi(#C)" gives 4 + 2 + 4 + 1
        // + 3 = 14, the full tag length.
        return startText.length + innerText.length + endText.length + 1 + textLength
    }
}
