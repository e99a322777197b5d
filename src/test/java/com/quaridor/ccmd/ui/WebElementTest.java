/*
 * Tests the Web element. An https address loads inside the page's WebView, and messages through
 * its JavaScript interface named Android run the element's callback actions. A plain http address
 * is sent out as an ACTION_VIEW intent instead.
 */
package com.quaridor.ccmd.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.data.DataStore;

/** A Web element loads its page; the page's "Android" bridge messages run CALLBACK actions. */
@RunWith(RobolectricTestRunner.class)
public class WebElementTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void httpsPageLoadsInsideAndBridgeMessageRunsCallbackActions() {
        // The action's value holds the |~WebCallBackData.message~| placeholder, and the assertions
        // expect it to be replaced by the received message.
        CcmdActivity activity = Pages.open("{'type':'Web','name':'web','value':'https://example.com/a',"
                + "'callBackActions':[{'cmd':'SetData','key':'Web.got','value':'|~WebCallBackData.message~|'}]}");
        WebView web = Pages.first(activity.pageRoot, WebView.class);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());

        ((WebComponent.JsBridge) shadowOf(web).getJavascriptInterface("Android")).receiveMessage("\"hi\"");
        // The bridge gets a JSON string literal with its quotes, and the assertions expect it
        // stored without them. Idling moves the main looper clock 500 ms ahead, so tasks posted
        // with delays up to then also run.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals("hi", DataStore.getInstance().getValue("WebCallBackData.message"));
        assertEquals("hi", DataStore.getInstance().getValue("Web.got"));
    }

    @Test
    public void plainHttpPageOpensOutsideTheApp() {
        CcmdActivity activity = Pages.open("{'type':'Web','name':'web','value':'http://example.com/b'}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/b", started.getDataString());
    }
}
