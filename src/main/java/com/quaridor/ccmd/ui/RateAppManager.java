package com.quaridor.ccmd.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store so the user can rate it (OPENAPPINSTORE, OPENAPPREVIEW).
 */
public class RateAppManager {
    private static RateAppManager instance;

    public static synchronized RateAppManager getInstance() {
        if (instance == null) {
            instance = new RateAppManager();
        }
        return instance;
    }

    /**
     * Tries the store app first, then the store's web page. False when there is no activity or
     * nothing opens either.
     */
    public boolean rateApp() {
        CcmdActivity activity = CcmdActivity.instance;
        if (activity == null) {
            return false;
        }
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }
}
