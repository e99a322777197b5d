/*
 * Checks that each settings command starts an activity with the matching Android Settings action.
 * getNextStartedActivity takes the started intents in order, so each assert reads the intent
 * started by the command just run.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionSettingsTest {
    @Test
    public void settingsCommandsOpenTheSystemSettingsScreens() {
        CcmdActivity activity = Actions.start();
        Actions.run(activity, "{'cmd':'OPENOSSETTINGS'}", new JsonData());
        // The application details screen is the app's own page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        Actions.run(activity, "{'cmd':'OPENDEVICELOCATIONSETTINGS'}", new JsonData());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        Actions.run(activity, "{'cmd':'OPENNOTIFICATIONSETTINGS'}", new JsonData());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}
