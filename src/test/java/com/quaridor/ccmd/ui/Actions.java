package com.quaridor.ccmd.ui;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import com.quaridor.scriveneroil.R;

import app.data.DataStore;
import app.data.JsonData;

/** Starts CcmdActivity on stored content on its home page, as a later launch does, and runs action JSON through ActionHandler. */
final class Actions {
    static final String CONTENT = "{'projectData':{'settings':{'loggedOutDefaultPage':'Home','loggedInDefaultPage':'Home'},'children':["
            + "{'name':'Home','type':'ContainerVertical','loggedOutAllowed':true,'children':[{'name':'title','type':'Label','value':'Welcome'},{'name':'promo','type':'Label','value':'Promo'}]},"
            + "{'name':'Offers','type':'ContainerVertical','loggedOutAllowed':true,'children':[{'name':'heading','type':'Label','value':'Offers'}]},"
            + "{'name':'Tip','type':'ContainerVertical','loggedOutAllowed':true,'oneTimeContent':true,'children':[{'name':'hint','type':'Label','value':'Tip'}]}]}}";

    static CcmdActivity start() {
        DataStore.getInstance().store("ContentRepoData", new JsonData(CONTENT.replace('\'', '"')), "no");
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The start shows the home page once Remote Config's init task completes, and that task is built once per JVM.
        run(activity, "{'cmd':'GOTO','target':'Home'}", new JsonData());
        return activity;
    }

    static ActionHandler run(CcmdActivity activity, String action, JsonData data) {
        PageFragment shown = shown(activity);
        UiElement page = shown == null ? null : shown.getPageController();
        ActionHandler handler = new ActionHandler(page, new JsonData(action.replace('\'', '"')), activity, null);
        handler.execute(data);
        ShadowLooper.idleMainLooper();
        return handler;
    }

    static PageFragment shown(CcmdActivity activity) {
        return (PageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ccmd_page_root);
    }

    private Actions() {
    }
}
