package app.util;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.reflect.Method;

public class UnderlineColorSpan extends CharacterStyle implements UpdateAppearance {
    private final int color;


    public UnderlineColorSpan(final int color) {
        this.color = color;
    }


    /**
     * Overrides the super implementation to set the underline text color.
     * 
     * @param tp Text paint
     */
    @Override
    public void updateDrawState(final TextPaint tp) {
        // The two-argument setter is looked up at runtime. If the lookup or the call throws, the
        // text gets a plain underline in its own color instead.
        try {
            // TextPaint.setUnderlineText(int color, float thickness)
            final Method method = TextPaint.class.getMethod( "setUnderlineText", new Class[]{ int.class, float.class });
            
            // Set color and thickness
            method.invoke(tp, this.color, 4.0f);
        } catch (Exception ex) {
            // Fallback
            tp.setUnderlineText(true);
        }
    }    
    
    
}
