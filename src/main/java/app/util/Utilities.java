package app.util;

import android.content.Context;

/**
 * Called before each content load with the application context. Nothing in the repo says what
 * else it prepares, so it only keeps that context.
 */
public class Utilities {

    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
