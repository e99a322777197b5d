/*
 * Groups three fixed integer resource identifiers as compile-time constants.
 */
package app.ids;

public final class LayoutIds {
    public static final int firstResId = 2131296511;

    public static final int secondResId = 2131296785;

    public static final int thirdResId = 2131296884;
}
