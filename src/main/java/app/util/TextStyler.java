/*
 * Keeps a static map from format name to colour rules and applies those rules as foreground colour
 * spans to text. loadStyles must run first to fill styleRules from JSON; applyTextStyles then
 * looks up the rules for one format, resolves each rule's range against the text length through
 * ExpressionUtils and sets a span per textColor rule. Unknown formats, a null map or empty text
 * return the string unchanged.
 */
package app.util;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.quaridor.ccmd.data.tools.ExpressionUtils;

import app.data.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextStyler {
    /**
     * Shared by all callers and created on the first loadStyles call with non-null data; null
     * until then.
     */
    public static Map<String, List<StyleRule>> styleRules;

    public static SpannableString applyTextStyles(SpannableString spannableString, String format) {
        try {

            if (styleRules != null && styleRules.containsKey(format) && !TextUtils.isEmpty(spannableString) && spannableString.length() > 0) {
                List<StyleRule> styleList = styleRules.get(format);
                if (styleList != null && styleList.size() > 0) {
                    for (int index = 0; index < styleList.size(); index++) {
                        // Only textColor rules, matched case-insensitively, produce spans; other
                        // properties are skipped.
                        if (!TextUtils.isEmpty(styleList.get(index).getProperty()) && styleList.get(index).getProperty().equalsIgnoreCase("textColor")) {
                            // Black is the fallback passed to ColorValue alongside the rule's
                            // value.
                            ColorValue color = new ColorValue(styleList.get(index).getValue(), "Black");
                            int length = spannableString.length();
                            JsonData jsData = ExpressionUtils.buildRangeParams(length, styleList.get(index).getRange());
                            // -99999 marks a missing index; the span is set only when both indexes
                            // are present.
                            int startIndex = jsData.getInt("start_index", -99999);
                            int endIndex = jsData.getInt("end_index", -99999);
                            if (startIndex != -99999 && endIndex != -99999) {
                                // The span is added to the passed string itself, which is also the
                                // return value; later rules add further spans over earlier ones.
                                spannableString.setSpan(new ForegroundColorSpan(color.getValue()), startIndex, endIndex, 0);
                            }
                        }
                    }
                }
            }
            return spannableString;

        } catch (StyleException ex) {
        }
        // Null is returned only when a StyleException escaped the styling steps.
        return null;

    }

    // Loading of Style Rules.
    public static void loadStyles(JsonData data) {
        if (data != null) {
            // Each key is a format name whose value is a comma-separated list of rule strings.
            Iterator<String> properties = data.getKeys();

            if (styleRules == null)
                styleRules = new HashMap<>();

            for (; properties.hasNext(); ) {
                // A fresh list per key means a repeated loadStyles replaces that format's rules
                // while keeping formats it does not mention.
                List<StyleRule> styleList = new ArrayList<>();
                String formatKey = properties.next().toString();

                String styletext = data.getStringOrEmpty(formatKey);
                String[] colorSplit = styletext.split(",");

                for (int i = 0; i < colorSplit.length; i++) {
                    StyleRule styleRule = new StyleRule(colorSplit[i].trim());

                    // Rules missing a property, value or range are dropped, so a key may map to an
                    // empty list.
                    if (isValidRule(styleRule)) {
                        styleList.add(styleRule);
                    }

                }
                styleRules.put(formatKey, styleList);

            }

        }
    }

    // Check the rule is valid or not
    private static boolean isValidRule(StyleRule rule) {
        if (!TextUtils.isEmpty(rule.getProperty()) && !TextUtils.isEmpty(rule.getValue()) && !TextUtils.isEmpty(rule.getRange())) {
            return true;
        } else {
            return false;
        }


    }
}
