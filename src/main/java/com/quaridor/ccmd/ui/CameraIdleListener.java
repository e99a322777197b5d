/*
 * Reacts when the map camera comes to rest after a move. It stores the visible bounds as a tag on
 * the layout and measures the visible width. It then shows or hides the out-of-range view by
 * comparing that width with maxZoomOutDistance. When a redo-search element is configured, it only
 * shows or hides that control. Otherwise it either queues a delayed region fetch on the element's
 * main-thread handler or clears the map when zoomed out too far. It shares pageState, handler and
 * pendingRunnables with CameraMoveListener, which sets "MapMoved" and cancels queued fetches
 * whenever a new move starts.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import com.quaridor.scriveneroil.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.VisibleRegion;

import app.error2.StateFault;

class CameraIdleListener implements GoogleMap.OnCameraIdleListener
{
    final MapReadyListener parent;

    final GoogleMap googleMap;

    CameraIdleListener(MapReadyListener mapReadyListener, GoogleMap googleMap)
    {
        this.parent = mapReadyListener;
        this.googleMap = googleMap;
    }

    @Override
    public void onCameraIdle()
    { 
        // Only a rest that follows a move recorded by CameraMoveListener is handled; idles in
        // other states, such as "Loaded" after the initial camera fit, return here.
        if (parent.element.pageState != "MapMoved")
            return;
       
        VisibleRegion region = googleMap.getProjection().getVisibleRegion();
        parent.layout.setTag(R.id.maplatlongBounds, region.latLngBounds);

        float distance;

        try
        {
            distance = parent.element.computeVisibleDistance(region);
        }
        catch (StateFault e)
        {
            // A StateFault while measuring leaves the distance at zero, which counts as in range:
            // the out-of-range view is hidden and a refresh or redo search is offered.
            distance = 0.0f;
        }
        
        // Handle Out of Range
        if (parent.element.outOfRangeElement != null && parent.element.outOfRangeView != null)
        {
            // Example: with the default limit of 128000 meters, a visible width of 150000 shows
            // the out-of-range view and 90000 hides it.
            if (distance > parent.element.maxZoomOutDistance)
                parent.element.outOfRangeView.setVisibility(View.VISIBLE);
            else
                parent.element.outOfRangeView.setVisibility(View.INVISIBLE);
        }
        
        // Handle redo search binding
        if (parent.element.redoSearchElement != null)
        {
           if( parent.element.redoSearchView != null)
           {
               // A width exactly equal to the limit hides redo search, while the out-of-range
               // check above also keeps its view hidden.
               if (distance < parent.element.maxZoomOutDistance)
                   parent.element.showRedoSearch();
               else
                   parent.element.hideRedoSearch();
           }
           
            // With a redo-search element the user starts the search, so the automatic refresh
            // below is skipped.
            return;
        }

        // Auto search (no redo element)
        if (parent.element.handler == null)
            return;

        // Handle auto refresh
        if (distance < parent.element.maxZoomOutDistance)
        {
            Runnable onRefresh = new RefreshRunnable(CameraIdleListener.this);

            // The runnable is tracked so CameraMoveListener can cancel it if the camera moves
            // again before autoSearchDelayMs (2000 ms unless configured) has passed.
            parent.element.pendingRunnables.add(onRefresh);
            parent.element.handler.postDelayed(onRefresh, parent.element.autoSearchDelayMs);
        }
        else
        {
            // Past the limit, the markers are removed and the element's cached positions, pins and
            // selection are reset, with needsCameraFit set so the next population refits the
            // camera.
            googleMap.clear();
            parent.element.resetMapState();
        }
    }
}
