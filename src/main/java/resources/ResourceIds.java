/*
 * Holds three fixed integer resource ids, each assigned once in the static initializer.
 */
package resources;

public final class ResourceIds {
    static public final int styleId;
    static public final int layoutId;
    static public final int colorId;
    static {
        styleId = 2130968620;
        layoutId = 2130969169;
        colorId = 2130969415;
    }
}
