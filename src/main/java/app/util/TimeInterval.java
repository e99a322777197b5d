/*
 * Turns a short interval string such as "5d" into an absolute epoch time, the current time shifted
 * by that amount, read back through getMillis. The constructor splits characters into a number
 * part and a unit suffix, then adds the amount with Calendar in the unit's field. Unknown suffixes
 * count as seconds, and a number that fails to parse is logged through ActionLog.
 */
package app.util;

import app.action.ActionLog;

import java.util.Calendar;
import java.util.Date;

// apply Time Interval
public class TimeInterval {
    /**
     * Absolute time in epoch milliseconds, not a duration; stays 0 when parsing fails.
     */
    long millis;
    String unit;
    int amount;

    public long getMillis() {
        return millis;
    }

    public TimeInterval(String timeinterval) {
        String numberPart = "";
        String dmyh = "";
        // Characters are sorted by kind wherever they appear, so "1d2" gives number "12" and unit
        // "d"; timeinterval must not be null because length() is called on it.
        for (int i = 0; i < timeinterval.length(); i++) {
            Character ch = timeinterval.charAt(i);

            if (ch >= '0' && ch <= '9' || ch.equals('.')) {
                numberPart += ch;
            } else {
                dmyh += ch;
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        try {
            // Input without digits gives an amount of 0; "1.5d" is invalid and caught below.
            amount = numberPart.isEmpty() ? 0 : Integer.parseInt(numberPart);
            switch (dmyh) {
                case "yr":
                    unit = "yr";
                    calendar.add(Calendar.YEAR, amount);
                    break;
                case "mo":
                    unit = "mo";
                    calendar.add(Calendar.MONTH, amount);
                    break;
                case "w":
                    unit = "w";
                    // Weeks and days are added as hours, for example "2w" adds 2 * 24 * 7 = 336
                    // hours.
                    calendar.add(Calendar.HOUR, amount * 24 * 7);
                    break;
                case "d":
                    unit = "d";
                    calendar.add(Calendar.HOUR, amount * 24);
                    break;
                case "hr":
                    unit = "hr";
                    calendar.add(Calendar.HOUR, amount);
                    break;
                case "mi":
                    unit = "mi";
                    calendar.add(Calendar.MINUTE, amount);
                    break;
                case "s":
                    unit = "s";
                    calendar.add(Calendar.SECOND, amount);
                    break;
                case "ms":
                    unit = "ms";
                    calendar.add(Calendar.MILLISECOND, amount);
                    break;
                // eod moves to 23:59:59.999 today, then falls through, so unit ends as "s" and
                // "10eod" lands ten seconds past the end of the day.
                case "eod":
                    unit = "ms";
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 999);
                    // falls through to the seconds case
                default:
                    // Any other suffix, including none, counts as seconds: "30" adds 30 seconds.
                    unit = "s";
                    calendar.add(Calendar.SECOND, amount);
                    break;
            }

            millis = calendar.getTimeInMillis();
        } catch (NumberFormatException e) {
            // On a parse failure unit and amount are reset, and millis keeps its default 0 because
            // its assignment was skipped.
            unit = "ms";
            amount = 0;
            ActionLog.addEntry("Invalid Time Interval :" + timeinterval);

        }
    }


}
