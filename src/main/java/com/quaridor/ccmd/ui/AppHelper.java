package com.quaridor.ccmd.ui;

import android.content.Context;

/**
 * App facts read from the package: the label SystemData.appName holds.
 */
public class AppHelper {

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
