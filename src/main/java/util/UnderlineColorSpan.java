package util;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Underlines text in its own colour, which may differ from the text colour.
 */
public class UnderlineColorSpan extends CharacterStyle implements UpdateAppearance {

    private final int color;

    public UnderlineColorSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(true);
        tp.underlineColor = color;
    }
}
