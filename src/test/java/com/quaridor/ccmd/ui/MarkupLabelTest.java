/*
 * Turns markup strings into Label elements on one page and writes each resulting TextView as its
 * text followed by its CharacterStyle spans. Each test can then compare one string. shown builds
 * the children JSON, opens it with Pages and walks the TextViews in view order, one output line
 * each.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A Label's markup (LongTextComponent, markup.MarkupFormatter) is shown as spans. */
@RunWith(RobolectricTestRunner.class)
public class MarkupLabelTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    /** Each label's text followed by its spans as Name@start-end (style or colour after ':'). */
    private static String shown(String... markup) {
        StringBuilder children = new StringBuilder();
        for (String m : markup) {
            // Each name is "l" plus the builder's length at that moment, so names differ ("l0"
            // first, then larger numbers). The markup sits inside single quotes that Pages.open
            // turns into double quotes, so markup must contain no single quote.
            children.append(children.length() > 0 ? "," : "").append("{'type':'Label','name':'l").append(children.length()).append("','value':'").append(m).append("'}");
        }
        StringBuilder out = new StringBuilder();
        // TextViews come in depth-first order. Any other TextView on the page would add its own
        // line to the result.
        for (TextView t : Pages.all(Pages.open(children.toString()).pageRoot, TextView.class, new ArrayList<>())) {
            out.append(t.getText());
            if (t.getText() instanceof Spanned) {
                Spanned s = (Spanned) t.getText();
                // Spans are listed in the order getSpans returns them, and the expected strings
                // rely on that order.
                for (Object span : s.getSpans(0, s.length(), CharacterStyle.class)) {
                    out.append(' ').append(span.getClass().getSimpleName()).append('@').append(s.getSpanStart(span)).append('-').append(s.getSpanEnd(span));
                    // The style is a Typeface constant: 1 is bold and 2 is italic. For example,
                    // "***a***" yields StyleSpan@0-1:1 and StyleSpan@0-1:2.
                    if (span instanceof StyleSpan) out.append(':').append(((StyleSpan) span).getStyle());
                    // The colour is printed as hex ARGB. "#FF0000" gives ffff0000 with full alpha,
                    // and the name Blue gives ff0000ff.
                    if (span instanceof ForegroundColorSpan) out.append(':').append(Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor()));
                    if (span instanceof AbsoluteSizeSpan) out.append(':').append(((AbsoluteSizeSpan) span).getSize());
                    if (span instanceof URLSpan) out.append(':').append(((URLSpan) span).getURL());
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    @Test
    public void emphasisMarkersInBothFormsBecomeStyleSpans() {
        // "***", "**", "*" and "__" mark bold with italic, bold, italic and underline, and their
        // parenthesised forms do the same. "(#-)" marks subscript and "(#+)" marks superscript.
        assertEquals("a b c d StyleSpan@0-1:1 StyleSpan@0-1:2 StyleSpan@2-3:1 StyleSpan@4-5:2 UnderlineSpan@6-7\n"
                + "efgh StyleSpan@0-1:1 StyleSpan@0-1:2 StyleSpan@1-2:1 StyleSpan@2-3:2 UnderlineSpan@3-4\n"
                + "xy SubscriptSpan@0-1 SuperscriptSpan@1-2\n",
                shown("***a*** **b** *c* __d__", "(***)e(***)(**)f(**)(*)g(*)(__)h(__)", "(#-)x(#-)(#+)y(#+)"));
    }

    @Test
    public void linksColoursAndSizes() {
        assertEquals("go URLSpan@0-2:https://example.com/a\n"
                + "red blue ForegroundColorSpan@0-3:ffff0000 ForegroundColorSpan@4-8:ff0000ff LinkSpan@4-8:https://example.com/b\n"
                + "big AbsoluteSizeSpan@0-3:20\n",
                shown("[go](https://example.com/a)", "(#C #FF0000)red(#C) (#C Blue)[blue](https://example.com/b)(#C)", "(#F 20)big(#F)"));
    }

    @Test
    public void rulesNestAndAnUnmatchedMarkerStaysLiteral() {
        // In the second string the unmatched "**" stays in the text literally, while "*x*" still
        // gives an italic span at index 7.
        assertEquals("nested StyleSpan@0-6:1 ForegroundColorSpan@0-6:ffff0000\n**open x plain StyleSpan@7-8:2\n",
                shown("**(#C Red)nested(#C)**", "**open *x* plain"));
    }

    @Test
    public void textAfterALinkKeepsItsParentheses() {
        // The "(now)" after the link keeps its parentheses, which shifts the bold "b" to index 9.
        assertEquals("go (now) b URLSpan@0-2:https://example.com/a StyleSpan@9-10:1\n",
                shown("[go](https://example.com/a) (now) **b**"));
    }
}
