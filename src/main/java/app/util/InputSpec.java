package app.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.data.JsonData;

/**
 * An input format. Content names a format by type; loadFormats reads the app's formats (type to
 * pattern). A type with no loaded format is its own pattern only when it is a date pattern, e.g.
 * "MM-dd-yyyy" (DatePatternPicker); other types (PASSWORD, EMAIL...) name an input kind, no mask.
 * A pattern is a mask: '#' takes a digit, 'A' a letter, '*' a letter or digit, and any other
 * character is written as it stands. "(###) ###-####" formats "5551234567" as
 * "(555) 123-4567". A pattern without these slots leaves values unchanged.
 */
public class InputSpec {

    public enum InputMode {
        Alpha,
        Numeric
    }

    /**
     * Shared by all specs; loadFormats adds or replaces types but never removes any.
     */
    private static final Map<String, String> formats = new LinkedHashMap<>();

    private final String type;
    private final String pattern;

    public InputSpec(String type) {
        this.type = type;
        String loaded = formats.get(type);
        boolean date = type.contains("MM") || type.contains("dd") || type.contains("yyyy");
        this.pattern = loaded != null ? loaded : date ? type : "";
    }

    public static void loadFormats(JsonData data) {
        java.util.Iterator<String> types = data.getKeys();
        while (types.hasNext()) {
            String type = types.next();
            formats.put(type, data.getStringOrEmpty(type));
        }
    }

    public static List<InputSpec> getAll() {
        List<InputSpec> all = new ArrayList<>();
        for (String type : formats.keySet()) {
            all.add(new InputSpec(type));
        }
        return all;
    }

    public String getType() {
        return type;
    }

    public String getString() {
        return pattern;
    }

    /**
     * Alpha when the mask takes letters, Numeric when it takes digits only, null without a mask.
     */
    public InputMode getInputMode() {
        boolean slots = false;
        for (char c : pattern.toCharArray()) {
            if (c == 'A' || c == '*') {
                return InputMode.Alpha;
            }
            slots |= c == '#';
        }
        return slots ? InputMode.Numeric : null;
    }

    /**
     * The value written into the mask, one pattern position per output character. A character
     * equal to the mask's own character at that position is kept as that character, so formatted
     * text formats to itself; other characters that fit no slot are dropped, and input beyond the
     * mask is cut. The mask's own characters are written up to the next character entered, and
     * after the last slot only once every slot is filled: "55512" gives "(555) 12".
     */
    public String formatValue(String value) {
        if (value == null || getInputMode() == null) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        int p = 0;
        for (char c : value.toCharArray()) {
            boolean literal = false;
            while (p < pattern.length() && !isSlot(pattern.charAt(p))) {
                out.append(pattern.charAt(p++));
                if (c == out.charAt(out.length() - 1)) {
                    literal = true;
                    break;
                }
            }
            if (p == pattern.length()) {
                break;
            }
            if (!literal && fits(pattern.charAt(p), c)) {
                out.append(c);
                p++;
            }
        }
        if (p > 0 && slotCount() == slotCount(p)) {
            out.append(pattern.substring(p));
        }
        return out.toString();
    }

    /**
     * The characters entered into the mask's slots without the mask's own characters:
     * "(555) 123-4567" gives "5551234567". Without a mask the value is returned unchanged.
     */
    public String resolve(String value) {
        if (value == null || getInputMode() == null) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        String formatted = formatValue(value);
        for (int i = 0; i < formatted.length(); i++) {
            if (isSlot(pattern.charAt(i))) {
                out.append(formatted.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * "" when the text is acceptable. "Missing value." when it is required and nothing was
     * entered; "Invalid value." when something was entered but it does not fill the mask.
     */
    public String validate(String text, boolean required) {
        String entered = resolve(text);
        if (entered == null || entered.isEmpty()) {
            return required ? "Missing value." : "";
        }
        if (getInputMode() != null && entered.length() != slotCount()) {
            return "Invalid value.";
        }
        return "";
    }

    private int slotCount() {
        return slotCount(pattern.length());
    }

    private int slotCount(int end) {
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (isSlot(pattern.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isSlot(char c) {
        return c == '#' || c == 'A' || c == '*';
    }

    private static boolean fits(char slot, char c) {
        if (slot == '#') {
            return Character.isDigit(c);
        }
        if (slot == 'A') {
            return Character.isLetter(c);
        }
        return Character.isLetterOrDigit(c);
    }
}
