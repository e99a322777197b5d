package markup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan

/**
 * Handles "[text](url)"; the closing ")" is not part of endText.
 */
class LinkMarkup() : MarkupRule("[", "]("){

    private var _url = ""
    override fun getMarkupLength():Int{
        return startText.length + innerText.length + endText.length + _url.length + 1
    }

    public override fun parse( input: String):String{
        var inputString = input
        // searching start marker with the markup text
        var startIndex = inputString.indexOf(startText)
        var subInput = input.substring(startIndex + startText.length)
        var url = ""
        var endIndex = subInput.lastIndexOf(endText)
        // The URL ends at the first ")" after the last "](", or at the first one when the
        // balanced-marker branch runs.
        var endIndex2 = subInput.indexOf(")", endIndex + endText.length)

        // extracting inner text between markers or empty if both markers are not found
        innerText = if (endIndex == -1) {
            ""
        } else {// sub string excluding start and end markers
            input.substring(startIndex + startText.length, endIndex + startText.length)
        }
        // Checking for non nesting rules, when both start
        // and end markers have same count and contains more then 0 switch to more forgiving rules
        val countRes = countMarkers(innerText)
        if (countRes.first == countRes.second && countRes.first > 0) {
            endIndex = subInput.indexOf(endText)
            endIndex2 = subInput.indexOf(")")
            // extracting inner text between markers
            innerText = if (endIndex != -1) { // same as above
                input.substring(startIndex + startText.length, endIndex + startText.length)
            } else {
                ""
            }
        }
        // skip the "](" marker
        endIndex += 2
        // Needs a ")" after "](", otherwise substring throws.
        url = subInput.substring(endIndex, endIndex2)
        _url = url
        return innerText
    }
    override fun applySpan( start:Int, builder: SpannableStringBuilder) {
        // fontColor is set by the formatter before parse. A zero color falls back to a plain
        // URLSpan.
        if (fontColor != null && fontColor.color != 0) {
            val linkSpan = LinkSpan(_url, fontColor.color)
            builder.setSpan(linkSpan, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            builder.setSpan(URLSpan(_url), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    override fun newInstance() = LinkMarkup()
}
