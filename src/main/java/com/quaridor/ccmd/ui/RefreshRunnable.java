/*
 * Delayed task queued by CameraIdleListener that asks the MapElement to fetch data for the visible
 * region once the camera has stayed at rest.
 */
package com.quaridor.ccmd.ui;

import app.error2.UnusedSignalV0;

class RefreshRunnable implements Runnable
{
    final CameraIdleListener parent;

    RefreshRunnable(CameraIdleListener cameraIdleListener)
    {
        this.parent = cameraIdleListener;
    }

    @Override
    public void run()
    {
        try
        {
            parent.parent.element.requestMapRegion();
        }
        catch (UnusedSignalV0 unusedSignalV0)
        {

        }
    }
}
