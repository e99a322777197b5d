/*
 * Runs on the UI thread after a matching page is removed, redrawing the map with fresh data. It
 * sets the state to "DataChanged", hides redo search, decides whether to refit the camera, and may
 * restore the saved selection before sending the update.
 */
package com.quaridor.ccmd.ui;

class PageLoadRunnable implements Runnable
{

    final MapElement element;

    PageLoadRunnable(MapElement mapElement)
    {
        element = mapElement;
    }

    @Override
    public void run()
    {
        element.elementProps.putBoolean("isFirstTimePageLoad", true);

        element.pageState = "DataChanged";

        element.hideRedoSearch();

        if (!element.childElements.isEmpty())
        {
            // Data fetched for a map region keeps the user's camera, while other reloads refit to
            // the new markers; with no pin elements needsCameraFit is left unchanged.
            if (element.dataRequested)
            {
                element.needsCameraFit = false;
                element.dataRequested = false;
            }
            else
                element.needsCameraFit = true;
        }

        if (element.elementProps.hasKey("withPreviousState"))
        {
            if (element.elementProps.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true"))
            {
                UiElement root = element.getRoot();

                Integer selectedId = UiElement.getPageInteger(root.getName(), element.instanceId, "mapSelectedIndex");

                // Only saved indices above 0 are restored.
                if (selectedId != null && selectedId.intValue() > 0)
                    element.selectIndex(selectedId.toString());
            }
        }
        element.sendUpdate(element.elementProps);
    }
}
