/*
 * Decides whether a card number is allowed by a JSON configuration. An optional digit segment of
 * the number, set by cardParseStartDigit and cardParseLength on the same source object, is parsed
 * as a long. That value is checked against each entry of cardRanges, whose rangeBegin and rangeEnd
 * bound it inclusively. A failure to parse the number is logged and means not allowed, while a bad
 * range entry is logged and just fails to match.
 */
package com.quaridor.ccmd.data.tools;

import android.text.TextUtils;

import app.data.JsonData;
import app.util.Logger;

public class CardRangeMatcher
{

    private static final String TAG = "j";

    /**
     * If the start or the length is unset or invalid (-1), the whole number is kept, and so is it
     * when the segment would run past the end. For example, start 0 and length 6 on
     * "4111111111111111" give "411111".
     */
    private static String extractCardSegment(String number, JsonData range)
    {
        int seg_begin = readIntConstraint(range, "cardParseStartDigit");
        int seg_len = readIntConstraint(range, "cardParseLength");
        if (seg_begin == -1 || seg_len == -1)
        {
            return number;
        }
        int seg_end = seg_begin + seg_len;
        try
        {
            if (seg_end <= number.length())
            {
                return number.substring(seg_begin, seg_end);
            }
        }
        catch (NumberFormatException nfe)
        {
            Logger.error(TAG, "Failed to parse card constraints", nfe);
        }
        return number;
    }

    /**
     * An empty value, "null" in any letter case, or a non-integer value all become -1, the marker
     * for "not set".
     */
    private static int readIntConstraint(JsonData range, String attribute)
    {
        String s = range.getStringOrEmpty(attribute);
        if (TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s))
        {
            return -1;
        }
        int i;
        try
        {
            i = Integer.parseInt(s);
        }
        catch (NumberFormatException nfe)
        {
            Logger.error(TAG, "Invalid card parse value", nfe);
            i = -1;
        }
        return i;
    }

    /**
     * Both bounds are inclusive. If either bound is missing or not numeric, this entry does not
     * match, but the remaining entries are still checked.
     */
    private static boolean isWithinRange(long number, JsonData range)
    {
        try
        {
            String begin = range.getStringOrEmpty("rangeBegin");
            long rangeBeginVal = Long.parseLong(begin);
            String end = range.getStringOrEmpty("rangeEnd");
            long rangeEndVal = Long.parseLong(end);
            return number >= rangeBeginVal && number <= rangeEndVal;
        }
        catch (NumberFormatException nfe)
        {
            Logger.error(TAG, "Failed to parse card rangeBegin or rangeEnd", nfe);
            return false;
        }
    }

    /**
     * Returns on the first matching entry; an empty cardRanges list gives false.
     */
    private static boolean matchesAnyRange(long number, JsonData source)
    {
        for (JsonData range : source.getDataList("cardRanges"))
        {
            if (isWithinRange(number, range))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isCardValueAllowed(String cardValue, JsonData source)
    {
        long numericCardValue;
        try
        {
            // With start 0 and length 6, the segment "411111" falls within a range from 400000 to
            // 499999, giving true. Non-digit input, or a value beyond the range of long, throws
            // here and returns false.
            String value = extractCardSegment(cardValue, source);
            numericCardValue = Long.parseLong(value);
        }
        catch (NumberFormatException nfe)
        {
            Logger.error(TAG, "Failed to parse number " + cardValue, nfe);
            return false;
        }
        return matchesAnyRange(numericCardValue, source);
    }

}
