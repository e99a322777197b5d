/*
 * Routes marker taps to MapElement.onMarkerClicked, swallowing a StateFault. It returns true,
 * which suppresses the map's default centering and info window; false is returned only when a
 * RenderFault escapes.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import app.error2.RenderFault;
import app.error2.StateFault;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener
{
    final MapReadyListener parent;

    MarkerClickListener(MapReadyListener mapReadyListener)
    {
        this.parent = mapReadyListener;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        try
        {
            try
            {
                parent.element.onMarkerClicked(marker);
            }
            catch (StateFault e)
            {

            }
        }
        catch (RenderFault e)
        {
            return false;
        }

        return true;
    }
}
