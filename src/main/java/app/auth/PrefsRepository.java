package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store behind DataStore's "persist" and "secure" tiers: plain string values in the app's
 * private preference file "PrefsRepository". A null value removes the key.
 */
public class PrefsRepository {

    private final SharedPreferences prefs;

    public PrefsRepository(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("PrefsRepository", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
