package app.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A size from content, a number with a unit: "50%" is a percentage of a reference size, "10m" is
 * density-independent and scaled with the display metrics, "0.5w" and "0.5h" are ratios of the
 * reference width or height, and a bare number is pixels. resolve gives pixels. Text that is not
 * a number is 0 pixels.
 */
public class SizeValue {

    public enum UnitType {
        PERCENTAGE,
        METRIC,
        WIDTH_RATIO,
        HEIGHT_RATIO,
        PIXEL
    }

    private static final Pattern SIZE = Pattern.compile("([-+]?[0-9]*\\.?[0-9]+)\\s*([a-zA-Z%]*)");

    /**
     * Set once at start; "m" sizes are scaled with its density.
     */
    private static DisplayMetrics displayMetrics;

    private float amount;
    private UnitType unit = UnitType.PIXEL;

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    public SizeValue(String text) {
        Matcher m = SIZE.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            return;
        }
        amount = Float.parseFloat(m.group(1));
        switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "%":
                unit = UnitType.PERCENTAGE;
                break;
            case "m":
                unit = UnitType.METRIC;
                break;
            case "w":
                unit = UnitType.WIDTH_RATIO;
                break;
            case "h":
                unit = UnitType.HEIGHT_RATIO;
                break;
            default:
                unit = UnitType.PIXEL;
        }
    }

    /**
     * Pixels for this size. A percentage or ratio is taken of the reference (so 0 with reference
     * 0); "m" rounds to the nearest pixel; pixels are cut to whole ones.
     */
    public int resolve(int reference) {
        switch (unit) {
            case PERCENTAGE:
                return (int) (reference * amount / 100f);
            case WIDTH_RATIO:
            case HEIGHT_RATIO:
                return (int) (reference * amount);
            case METRIC:
                return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, amount, displayMetrics) + 0.5f);
            default:
                return (int) amount;
        }
    }

    /**
     * The number as written: 50 for "50%", 0.5 for "0.5w".
     */
    public float getAmount() {
        return amount;
    }

    public UnitType getUnit() {
        return unit;
    }

    public boolean isPercent() {
        return unit == UnitType.PERCENTAGE;
    }

    public boolean isWidthRatio() {
        return unit == UnitType.WIDTH_RATIO;
    }

    public boolean isHeightRatio() {
        return unit == UnitType.HEIGHT_RATIO;
    }
}
