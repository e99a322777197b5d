/*
 * Checks that UPDATELOCATION reads the last known location from the Android LocationManager and
 * stores it in CurrentLocation, both as flat latitude and longitude and under latlong. Before the
 * command runs, the test registers the app modules, grants fine location permission and, through
 * Robolectric shadows, enables the network provider and gives it a fix, so the lookup has
 * something to return.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.ModuleRegistry;
import app.bridge.ModuleStore;
import app.data.DataStore;
import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionLocationTest {
    @Test
    public void updateLocationStoresTheDevicesLastKnownLocation() {
        CcmdActivity activity = Actions.start();
        // The module sets are static: drop the modules started by earlier tests' applications, as a new process has none.
        ModuleStore.INSTANCE.getModules().clear();
        // This must follow the clear, so that the registered modules belong to this test's
        // application.
        ModuleRegistry.Companion.initModules(activity.getApplication());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-74.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // Nothing is stored before the command, so the values read afterwards can only come from
        // it.
        assertNull(DataStore.getInstance().getData("CurrentLocation"));

        Actions.run(activity, "{'cmd':'UPDATELOCATION'}", new JsonData());
        JsonData current = DataStore.getInstance().getData("CurrentLocation");
        // The coordinates come back in their string form, 40.5 and -74.25.
        assertEquals("40.5", current.getStringOrEmpty("latitude"));
        assertEquals("-74.25", current.getStringOrEmpty("longitude"));
        assertEquals("40.5", DataStore.getInstance().getValue("CurrentLocation.latlong.latitude"));
    }
}
