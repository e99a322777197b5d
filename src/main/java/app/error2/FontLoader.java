/*
 * Builds a process-wide lookup from an upper-case family-and-weight key to a Typeface created from
 * a font file in the app's "fonts/" asset folder. The static map is empty until loadTypefaces runs
 * with a Context, so a lookup made before that returns null. Every caller in the process shares
 * the same map. Nothing else in the class reads or writes it.
 */
package app.error2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontLoader {

    /**
     * A mutable static HashMap with no synchronization. Calling loadTypefaces again replaces each
     * entry under the same key, because put overwrites. A lookup with a key that is not spelled
     * exactly as below also returns null.
     */
    public static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Loads the bundled font files from the assets into {@link #typefaces},
     * keyed by the upper-case font name.
     */
    public static void loadTypefaces(Context context)
    {
        // Each put runs in order. If one createFromAsset call throws, entries added before it stay
        // in the map and the later ones are never added.
        typefaces.put("OPENSANS-BOLD", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
        typefaces.put("OPENSANS-BOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-BoldItalic.ttf"));
        typefaces.put("OPENSANS-EXTRABOLD", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-ExtraBold.ttf"));
        typefaces.put("OPENSANS-EXTRABOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-ExtraBoldItalic.ttf"));
        typefaces.put("OPENSANS-ITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Italic.ttf"));
        typefaces.put("OPENSANS-LIGHT", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf"));
        typefaces.put("OPENSANS-LIGHTITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-LightItalic.ttf"));
        typefaces.put("OPENSANS-REGULAR", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        typefaces.put("OPENSANS-SEMIBOLD", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        typefaces.put("OPENSANS-SEMIBOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiboldItalic.ttf"));
        typefaces.put("SOFIAPRO-BLACK", Typeface.createFromAsset(context.getAssets(), "fonts/SofiaPro-Black.ttf"));
        typefaces.put("SOFIAPRO-BOLD", Typeface.createFromAsset(context.getAssets(), "fonts/SofiaPro-Bold.ttf"));
        typefaces.put("SOFIAPRO-LIGHT", Typeface.createFromAsset(context.getAssets(), "fonts/SofiaPro-Light.ttf"));
        typefaces.put("SOFIAPRO-MEDIUM", Typeface.createFromAsset(context.getAssets(), "fonts/SofiaPro-Medium.ttf"));
        typefaces.put("SOFIAPRO-REGULAR", Typeface.createFromAsset(context.getAssets(), "fonts/SofiaPro-Regular.ttf"));
        // The REDHAT keys point at files named RedHatText-*, so the key prefix does not match the
        // file name.
        typefaces.put("REDHAT-REGULAR", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Regular.ttf"));
        typefaces.put("REDHAT-BOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-BoldItalic.ttf"));
        typefaces.put("REDHAT-BOLD", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Bold.ttf"));
        typefaces.put("REDHAT-ITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Italic.ttf"));
        typefaces.put("REDHAT-MEDIUM", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Medium.ttf"));
        typefaces.put("REDHAT-MEDIUMITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-MediumItalic.ttf"));
    }
}
