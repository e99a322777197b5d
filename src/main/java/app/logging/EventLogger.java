package app.logging;

import app.data.JsonData;
import app.util.Logger;

/** Writes a member-API event (such as the card list just fetched) to the app log. */
public class EventLogger {

    private static final String TAG = "MemberEvent";

    public static void log(JsonData event) {
        Logger.log(TAG, String.valueOf(event));
    }
}
