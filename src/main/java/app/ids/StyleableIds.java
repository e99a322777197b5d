/*
 * Holds small enumerated codes and fixed attribute id arrays as public constants, for other code
 * to reference by name.
 */
package app.ids;

public final class StyleableIds {
    /**
     * stateOff, stateOn and stateMixed form one group of codes 0 to 2; sizeSmall and sizeLarge
     * reuse 0 and 1, so a value alone does not tell the two groups apart.
     */
    public static final int stateOff = 0;

    public static final int stateOn = 1;

    public static final int stateMixed = 2;

    public static final int sizeSmall = 0;

    public static final int sizeLarge = 1;

    /**
     * Each array lists its ids in ascending order, and arrays may share ids: viewAttrs and
     * iconAttrs both hold 16843173.
     */
    public static final int[] viewAttrs = new int[]{
            16843173,
            16843551,
            16844359,
            2130968620,
            2130969169
    };

    public static final int[] layoutAttrs = new int[]{
            2130969068,
            2130969069,
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969074
    };

    public static final int[] textAttrs = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969066,
            2130969075,
            2130969076,
            2130969077,
            2130969795
    };

    public static final int[] buttonAttrs = new int[]{
            16842755,
            16842960,
            16842961
    };

    /**
     * frameAttrs is buttonAttrs without its middle entry, keeping the same relative order.
     */
    public static final int[] frameAttrs = new int[]{
            16842755,
            16842961
    };

    public static final int[] lockAttrs = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static final int[] iconAttrs = new int[]{
            16843173,
            16844052
    };
}
