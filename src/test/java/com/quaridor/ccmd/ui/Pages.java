package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.data.ContentManager;
import app.data.JsonData;

/** Opens a page the way a GOTO does: ContentManager holds it, CcmdActivity.navigateTo shows it. */
final class Pages {
    // page state is kept per page name for the whole run, so each page gets a new name
    private static int opened;
    static final List<ActivityController<CcmdActivity>> started = new ArrayList<>();

    static CcmdActivity open(String children) {
        // the system starts the providers of the merged manifest; Robolectric leaves that to tests
        Robolectric.setupContentProvider(PicassoProvider.class);
        ActivityController<CcmdActivity> controller = Robolectric.buildActivity(CcmdActivity.class).setup();
        started.add(controller);
        CcmdActivity activity = controller.get();
        String name = "P" + ++opened;
        ContentManager.getInstance().putPage(name, new JsonData(("{'type':'ContainerVertical','name':'" + name + "','loggedOutAllowed':true,'children':["
                + children + "]}").replace('\'', '"')));
        activity.navigateTo(new JsonData("{\"target\":\"" + name + "\"}"), "");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Ends the activities (their receivers outlive a test otherwise). */
    static void closeAll() {
        for (ActivityController<CcmdActivity> controller : started) controller.pause().stop().destroy();
        started.clear();
    }

    static <T extends View> List<T> all(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    static <T extends View> T first(View v, Class<T> type) {
        return all(v, type, new ArrayList<>()).get(0);
    }

    static TextView text(View root, String text) {
        for (TextView t : all(root, TextView.class, new ArrayList<>())) {
            if (t.getText().toString().equals(text)) return t;
        }
        return null;
    }
}
