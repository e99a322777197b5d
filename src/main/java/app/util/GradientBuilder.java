/*
 * Parses a spec such as "red, #FF00FF00|T-B" into colors, an orientation and a gradient type, then
 * builds a GradientDrawable from them. The part before '|' is a comma list of colors, each
 * resolved through ColorValue with transparent as the fallback. The optional part after '|' picks
 * a direction or a radial gradient. parse first resets to a left-to-right linear gradient, so each
 * call starts from the same defaults.
 */
package app.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class GradientBuilder {
    
    private int gradientType;
    private GradientDrawable.Orientation orientation;
    private int[] colors;
    
    public GradientBuilder(String s) {
        parse(s);
    }

    /**
     * Unknown keywords fall back to left-to-right.
     */
    private void parseOrientation(String o) {
        try {
            switch (o.toUpperCase()) {
                case "L-R" : orientation = GradientDrawable.Orientation.LEFT_RIGHT; break;
                    
                case "T-B" : orientation = GradientDrawable.Orientation.TOP_BOTTOM; break;    
                        
                case "LB-RT" : orientation = GradientDrawable.Orientation.BL_TR; break;
                   
                case "LT-RB" : orientation = GradientDrawable.Orientation.TL_BR; break;
                    
                // CENTER only switches to radial and leaves orientation at the left-to-right value
                // parse set.
                case "CENTER" : gradientType = GradientDrawable.RADIAL_GRADIENT;break;
                    
                default : orientation = GradientDrawable.Orientation.LEFT_RIGHT; break;
            }
        }
        catch (GradientException e) {
            
        }
    }
    
    public void parse(String s) {
        gradientType = GradientDrawable.LINEAR_GRADIENT;
        orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        
        boolean valid = false;
        // The pipe is escaped because split takes a regex, where a bare '|' means alternation.
        String[] g = s.split("\\|");
        // False only when s holds nothing but pipes, such as "||", because split drops trailing
        // empty strings.
        if (g.length >= 1) {
            String gradientColors = g[0];
            String gradientOrientation; 
            if (g.length > 1) {
                gradientOrientation  = g[1].trim();
                parseOrientation(gradientOrientation);
            }
            
            String[] colorList = gradientColors.split(",");
            // False only for a color part made only of commas. An empty part gives one empty
            // entry, which resolves to transparent.
            if (colorList.length > 0) {
                valid = true;
                colors = new int[colorList.length];
                for (int i=0;i<colorList.length;i++) {
                    // Entries are trimmed, and an unknown name becomes transparent. For example,
                    // "red, blue" yields two colors.
                    colors[i] = new ColorValue(colorList[i].trim(),"Transparent").getValue();
                }
            }
        }
        if (!valid) {
            //Make background transparent if we have any problems with the input.
            colors = new int[1];
            colors[0] = Color.TRANSPARENT;
        }
    }
    
    /**
     * Gives the first parsed color, or transparent as the starting default.
     */
    public int getFirstColor() {
        int color = Color.TRANSPARENT;
        try {
            color = colors[0];
        }
        catch (GradientException e) {
        }
        return color;
    }
    
    public GradientDrawable build() {
        try {
            GradientDrawable drawable = new GradientDrawable();
            // A single color is drawn as a solid fill with setColor instead of a gradient.
            if (colors.length > 1) {
                drawable.setColors(colors);
            }
            else {
                drawable.setColor(colors[0]);
            }
            drawable.setGradientType(gradientType);
            drawable.setOrientation(orientation);
            return drawable;
        }
        catch (GradientException e) {
            return null;
        }
    }
}
