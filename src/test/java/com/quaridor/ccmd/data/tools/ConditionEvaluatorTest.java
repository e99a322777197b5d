/*
 * Exercises the expression evaluator and its template helpers on literal input. It covers operator
 * precedence and grouping, quoted text kept whole, references into a local item and the shared
 * data store, format words backed by project settings, and empty input. eval runs an expression
 * with no local item and returns the result as a string; tests that need an item build a JsonData
 * from a literal.
 */
package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.*;

import app.data.DataStore;
import app.data.JsonData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorTest {
    private static String eval(String expression) {
        // With null as the local item, there is no item for Local or dot references to read from.
        return new ConditionEvaluator(expression).evaluate(null);
    }

    @Test
    public void operatorsFollowPrecedence() {
        assertEquals("7", eval("1 + 2 * 3"));
        assertEquals("9", eval("(1 + 2) * 3"));
        // 10 - 4 - 3 gives 3 only when subtraction groups from the left; grouping from the right
        // would give 9.
        assertEquals("3", eval("10 - 4 - 3"));
        // && binds tighter than ||, so (true && false) || true gives true.
        assertEquals("true", eval("1 < 2 && 3 > 4 || 2 >= 2"));
        // 3 != 4 is true and its negation is false, so the AND gives false.
        assertEquals("false", eval("1 <= 2 AND !(3 != 4)"));
        assertEquals("small", eval("5 > 10 ? 'big' : 'small'"));
    }

    @Test
    public void quotedTextStaysWhole() {
        assertEquals("a and b == c", eval("'a and b == c'"));
        assertEquals("true", eval("\"x\" + 'y' == 'xy'"));
        // The bare words yes and true count as equal here.
        assertEquals("true", eval("yes == true"));
    }

    @Test
    public void referencesResolveFromLocalDataAndDataStore() {
        JsonData item = new JsonData("{\"type\":\"a\",\"n\":5}");
        // A leading dot and the Local prefix both read from item, where type is a and n is 5.
        assertTrue(new ConditionEvaluator(".type == 'a' and Local.n >= 5", item).evaluate());
        DataStore.getInstance().store("UserData", new JsonData("{\"tier\":\"gold\"}"), "no");
        assertEquals("true", eval("UserData.tier == 'gold'"));
        // The trailing TOUPPER applies to the resolved value, so gold becomes GOLD.
        assertEquals("Hi GOLD", ExpressionUtils.resolveTemplate("Hi ${UserData.tier}.TOUPPER", null));
    }

    @Test
    public void keyedValueWithABraceInItsTextResolvesToTheText() {
        // The stored entry has key, value and expiry fields, and .text resolves to its value even
        // though that value contains braces.
        DataStore.getInstance().store("Notes", new JsonData("{\"note\":{\"key\":\"Notes.note\",\"value\":\"see {x}\",\"expiry\":\"99999999999999\"}}"), "no");
        assertEquals("see {x}", ExpressionUtils.resolveTemplate("|~ Notes.note.text ~|", null));
    }

    @Test
    public void trailingFormatWordFormatsWithTheProjectFormats() {
        // The PHONE format is loaded, and FORMAT_PHONE fills its # places with the ten digits in
        // order.
        DataUtilKotlin.Companion.loadStaticSettings(new JsonData("{\"settings\":{\"formats\":{\"PHONE\":\"(###) ###-####\"}}}"));
        JsonData item = new JsonData("{\"p\":\"5551234567\"}");
        assertEquals("(555) 123-4567", new ConditionEvaluator("Local.p FORMAT_PHONE", item).evaluate(item));
        assertEquals("Call (555) 123-4567", ExpressionUtils.resolveTemplate("Call ${Local.p}.FORMAT_PHONE", item));
    }

    @Test
    public void emptyValuesAreNeitherLiteralNorReference() {
        assertFalse(ExpressionUtils.parseBooleanOrDefault("", false));
        assertEquals("", ExpressionUtils.resolveReference("", null));
        // A dot reference with no item also resolves to an empty string.
        assertEquals("", ExpressionUtils.resolveReference(".x", null));
    }
}
