package com.quaridor.ccmd.ui;

/**
 * Colours the element classes share with the app theme.
 */
public class ThemeColors {

    // thumb of a switch that is on; the off and disabled thumbs are grey (SwitchComponent)
    private static final int CHECKED_COLOR = 0xFF2E7D32;

    public static int getCheckedColor() {
        return CHECKED_COLOR;
    }
}
