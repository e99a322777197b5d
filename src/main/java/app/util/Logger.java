package app.util;

import android.util.Log;

/**
 * The app's log calls, each passed to android.util.Log at its level: e and error at ERROR, warn
 * at WARN, info at INFO, d, debug and log at DEBUG, fatal as Log.wtf.
 */
public class Logger {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void fatal(String tag, String message) {
        Log.wtf(tag, message);
    }
}
