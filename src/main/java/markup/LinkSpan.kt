/*
 * A URLSpan that draws its link in a chosen colour; the one-argument constructor leaves linkColor
 * at 0.
 */
package markup

import android.text.TextPaint
import android.text.style.URLSpan

class LinkSpan : URLSpan {

    private var linkColor = 0

    constructor(url: String) : super(url)

    constructor(url: String, lkColor: Int) : this(url) {
        linkColor = lkColor
    }

    override fun updateDrawState(drawState: TextPaint) {
        // This is set before calling super, so URLSpan's drawing, which takes the text colour from
        // linkColor, uses this value.
        drawState.linkColor = linkColor
        super.updateDrawState(drawState)
    }
}
