/*
 * Configures the GoogleMap once MapView delivers it: fixed UI settings, the my-location button and
 * layer, and camera, marker and click listeners that call back into the owning MapElement. Each
 * listener receives this object and reaches the element and layout through it. The layout is held
 * so CameraIdleListener can tag it with the visible bounds. Markers are drawn here only when the
 * element already has items.
 */
package com.quaridor.ccmd.ui;

import android.annotation.SuppressLint;

import android.support.percent.PercentFrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import app.error2.StateFault;
import location.CoreLocationManager;

class MapReadyListener implements OnMapReadyCallback
{
    final MapElement element;
    final PercentFrameLayout layout;

    MapReadyListener(MapElement mapElement, PercentFrameLayout percentViewMain)
    {
        this.element = mapElement;
        this.layout = percentViewMain;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map)
    {
        UiSettings settings = map.getUiSettings();

        settings.setZoomControlsEnabled(false);
        settings = map.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings = map.getUiSettings();
        settings.setRotateGesturesEnabled(false);

        map.setOnMyLocationButtonClickListener(() -> onMyLocationClicked(map));
        // Centers on the current location once loaded; populateMarkers replaces this callback when
        // it has positions, so marker fitting takes over.
        map.setOnMapLoadedCallback(() -> onMapLoadedCenter(map));

        // Same gate as enableMyLocation: the location value must parse to a positive integer, or
        // parseInt throws.
        if (element.showCurrentLocation && Integer.parseInt(CoreLocationManager.getLocation(element.getActivity())) > 0)
        {
            map.setMyLocationEnabled(element.showCurrentLocation);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        map.setOnCameraMoveStartedListener(new CameraMoveListener(MapReadyListener.this));

        map.setOnCameraIdleListener(new CameraIdleListener(MapReadyListener.this, map));

        map.setOnMarkerClickListener(new MarkerClickListener(MapReadyListener.this));

        map.setOnMapClickListener(new MapClickListener(MapReadyListener.this));

        // With zero items, markers are left to render through loadMapAsync.
        if (element.itemCount > 0)
        {
            try
            {
                element.populateMarkers(map);
            }
            catch (StateFault e)
            {

            }
        }
    }

    /**
     * Returning true consumes the click, so the map's own recentering does not also run; passing
     * true makes the move count as a map move.
     */
    private boolean onMyLocationClicked(GoogleMap map)
    {
        try
        {
            element.moveToCurrentLocation(map, true);
        }
        catch (StateFault e)
        {

        }

        return true;
    }

    /**
     * Passes false, so this load-time centering does not by itself count as a map move or trigger
     * a search.
     */
    private void onMapLoadedCenter(GoogleMap map)
    {
        try
        {
            element.moveToCurrentLocation(map, false);
        }
        catch (StateFault e)
        {

        }
    }
}
