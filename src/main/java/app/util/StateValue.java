package app.util;

import android.view.View;

import java.util.Locale;

/**
 * An element's visibility. VISIBLE shows the view; HIDDEN keeps its layout space
 * (View.INVISIBLE); COLLAPSED removes it from layout (View.GONE). Read from content text in any
 * letter case ("visible"/"true", "hidden"/"invisible"/"false", "collapsed"/"gone"); any other
 * text is VISIBLE. toString gives the state's name, which reads back to the same state.
 */
public class StateValue {

    public enum Visibility {
        VISIBLE,
        HIDDEN,
        COLLAPSED
    }

    private final Visibility state;

    public StateValue(String text) {
        String value = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        switch (value) {
            case "HIDDEN":
            case "INVISIBLE":
            case "FALSE":
                state = Visibility.HIDDEN;
                break;
            case "COLLAPSED":
            case "GONE":
                state = Visibility.COLLAPSED;
                break;
            default:
                state = Visibility.VISIBLE;
        }
    }

    public StateValue(boolean visible) {
        state = visible ? Visibility.VISIBLE : Visibility.HIDDEN;
    }

    public Visibility state() {
        return state;
    }

    public int toViewVisibility() {
        switch (state) {
            case HIDDEN:
                return View.INVISIBLE;
            case COLLAPSED:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    @Override
    public String toString() {
        return state.name();
    }
}
