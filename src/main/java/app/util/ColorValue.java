/*
 * Turns a color string into an ARGB int and exposes its channels and a #AARRGGBB text form. A
 * string starting with '#' goes to Color.parseColor, and any other string is looked up
 * case-insensitively in a table of names built on first use. If neither gives a value, the
 * fallback name is resolved the same way, and the bad input is logged unless it is NOTSET.
 */
package app.util;

import android.graphics.Color;

import app.action.ActionLog;

import java.util.HashMap;
import java.util.Locale;

public class ColorValue {
    
    /**
     * Name-to-ARGB table shared by all instances; it stays null until the first lookupColor call
     * fills it.
     */
    private static HashMap<String,Integer> namedColors;
    
    /**
     * Stays null when neither the input nor the fallback resolves, or when the Integer constructor
     * gets null.
     */
    private Integer value;
    
    
    public ColorValue(String s,String defaultColorName) {
        parse(s,defaultColorName);
    }
    
    
    /**
     * A null argument leaves the value unset instead of failing on unboxing.
     */
    public ColorValue(Integer i) {
        if (i != null) {
            setValue(i);
        }
    }
    
    private static void initColorMap() {
        // Keys are upper-case because lookupColor upper-cases its input before the lookup.
        namedColors = new HashMap<String,Integer>();
        namedColors.put("BLACK",Color.BLACK);
        namedColors.put("BLUE",Color.BLUE);
        namedColors.put("WHITE",Color.WHITE);
        namedColors.put("BROWN",0xFFA52A2A);
        namedColors.put("DARKBLUE",0xFF00008B);
        namedColors.put("DARKGRAY",0xFFA9A9A9);
        namedColors.put("DARKGREEN",0xFF006400);
        namedColors.put("DARKRED",0xFF8B0000);
        namedColors.put("GRAY",0xFF808080);
        namedColors.put("GREEN",0xFF008000);
        namedColors.put("PURPLE",0xFF800080);
        namedColors.put("RED",Color.RED);
        
        namedColors.put("BLACKGLASS",0xC0000000);  //75 % black
        namedColors.put("BLUEGLASS",0xC00000FF);  //75 % blue
        namedColors.put("BROWNGLASS",0xC0A52A2A); //75 % brown
        namedColors.put("DARKREDGLASS",0xC08B0000);  //75 % dark red
        namedColors.put("GRAYGLASS",0xC0808080);  //75 % gray
        namedColors.put("GREENGLASS",0xC0008000);  //75 % green
        namedColors.put("TRANSPARENT",Color.TRANSPARENT);
    }
    
    /**
     * Returns null for an unknown name. For example, "darkBlue" becomes "DARKBLUE" and matches.
     */
    public static Integer lookupColor(String colorName) {
        if (namedColors == null) {
            initColorMap();
        }
        // Locale.ROOT keeps upper-casing independent of the device locale, so a name like "white"
        // still matches in a Turkish locale.
        return namedColors.get(colorName.toUpperCase(Locale.ROOT));
    }
    
    public void setValue(int i) {
        try {
            value = i;
        }
        catch (ColorException e) {
           
        }
    }
    
    /**
     * Stores the result in this instance and also returns a new ColorValue holding the same value.
     * For example, parse("#zz", "Red") makes parseColor throw, so value stays null, RED is used,
     * and "Invalid Color : #zz" is logged.
     */
    public ColorValue parse(String s,String defaultColorName) {
        if (s.startsWith("#")) {
            try {
                value = Color.parseColor(s);
            }
            catch (Exception e) {
                //Invalid color values ... just use default value (see below)
            }          
        }
        else {
            value = lookupColor(s);
        }
        
        // The fallback goes through the same two paths as the input, so it may be a '#' code or a
        // name.
        if (value == null) {
            value = defaultColorName.startsWith("#") ? Color.parseColor(defaultColorName) : lookupColor(defaultColorName);
            // NOTSET, in any case, takes the fallback silently. For example, parse("notset",
            // "Black") gives BLACK with no log entry.
            if(!s.equalsIgnoreCase("NOTSET")) {
                ActionLog.addEntry("Invalid Color : " + s);
            }
        }
        return new ColorValue(value);
    }
    

    
    /**
     * Channel getters extract one 0-255 byte from the ARGB value.
     */
    public int getAlpha() {
        try {
            return Color.alpha(value);
        }
        catch (ColorException e) {
            return 0;
        }
    }
    
    public int getBlue() {
        try {
            return Color.blue(value);
        }
        catch (ColorException e) {
            return 0;
        }
    }
    
    public int getGreen() {
        try {
            return Color.green(value);
        }
        catch (ColorException e) {
            return 0;
        }
    }
    
    public Integer getValue() {
        return value;
    }

    /**
     * The color as an int, for views and spans.
     */
    public int getColor() {
        return value;
    }
    
    public int getRed() {
        try {
            return Color.red(value);
        }
        catch (ColorException e) {
            return 0;
        }
    }
    
    @Override
    public String toString() {
        // Each channel is padded to two upper-case hex digits, so Color.RED prints as "#FFFF0000"
        // and a channel of 5 prints as "05".
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(String.format("%02X", getAlpha()));
        sb.append(String.format("%02X", getRed()));
        sb.append(String.format("%02X", getGreen()));
        sb.append(String.format("%02X", getBlue()));
        return sb.toString();
    }
}
