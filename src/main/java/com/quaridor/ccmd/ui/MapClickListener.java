/*
 * Forwards a tap on the map surface to MapElement.onMapClicked; the tapped coordinates are not
 * used, and a RenderFault raised there is swallowed.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import app.error2.RenderFault;

class MapClickListener implements GoogleMap.OnMapClickListener
{
    final MapReadyListener parent;

    MapClickListener(MapReadyListener mapReadyListener)
    {
        this.parent = mapReadyListener;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        try
        {
            parent.element.onMapClicked();
        }
        catch (RenderFault e)
        {

        }
    }
}
