package com.quaridor.ccmd.ui;

import app.util.ResponseCache;

class ProgressStatusTask implements Runnable
{
    final ActionHandler handler;

    ProgressStatusTask(final ActionHandler parent)
    {
        handler = parent;
    }

    @Override
    public void run()
    {
        // Marks GOTOINPROGRESS as running in the shared cache before the action executes.
        ResponseCache cache = ResponseCache.Companion.getInstance();
        cache.put("GOTOINPROGRESS",
                "running");
        handler.activity.navigateTo(handler.actionData, "");
    }

}
