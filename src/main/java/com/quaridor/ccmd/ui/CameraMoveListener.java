/*
 * Marks the map as moved by a gesture, an API animation or a flagged programmatic move, and
 * cancels every refresh the idle listener has queued. As a result, only the last resting position
 * triggers a region fetch.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;

class CameraMoveListener implements GoogleMap.OnCameraMoveStartedListener
{
    final MapReadyListener parent;

    CameraMoveListener(MapReadyListener mapReadyListener)
    {
        this.parent = mapReadyListener;
    }

    @Override
    public void onCameraMoveStarted(int i)
    {
        // programmaticMove is set by moveToCurrentLocation for the my-location button and is
        // consumed here, so that a developer-started move also counts.
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                || i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION
                || MapElement.programmaticMove)
        {
            if (parent.element.handler != null)
            {
                MapElement.programmaticMove = false;
                parent.element.pageState = "MapMoved";

                for (Runnable runnable : parent.element.pendingRunnables)
                    parent.element.handler.removeCallbacks(runnable);

                parent.element.pendingRunnables.clear();
            }
        }
    }
}
