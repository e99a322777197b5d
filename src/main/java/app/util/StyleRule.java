package app.util;

/**
 * One text style rule of the content's styles, written "property value range" with single spaces,
 * e.g. "textColor Red 0:5" (range as ExpressionUtils.buildRangeParams reads it). A part that is
 * missing stays empty, and TextStyler then drops the rule.
 */
public class StyleRule {
    private final String[] parts;

    public StyleRule(String text) {
        parts = text.trim().split("\\s+");
    }

    private String part(int index) {
        return index < parts.length ? parts[index] : "";
    }

    public String getProperty() {
        return part(0);
    }

    public String getValue() {
        return part(1);
    }

    public String getRange() {
        return part(2);
    }
}
