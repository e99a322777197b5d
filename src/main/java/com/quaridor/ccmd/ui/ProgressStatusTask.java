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
        int depth = handler.activity.pageStack.size();
        handler.activity.navigateTo(handler.actionData, "");
        // A GOTO that shows no page (unknown target, page not allowed) lets later GOTOs run; its handler waits
        // for the page (ContentManager.getPage runs it again once the page is there), and PageFragment ends it.
        if (handler.activity.pageStack.size() == depth) cache.put("GOTOINPROGRESS", "failed");
    }

}
