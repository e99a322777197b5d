package com.quaridor.ccmd;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.quaridor.ccmd.ui.CcmdActivity;

import app.data.DataStore;
import app.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInApiServer;

/** A launch with a link to a page, started as StartAppTest starts the app (content from the stand-in server). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartAppTest.WorkKeepingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkStartTest {
    @Test
    public void aLinkToAPageShowsItAndRunsItsDeepLinkActions() throws Exception {
        StandInApiServer server = StartAppTest.startServer(HttpRequest.contentUri().getPort());
        try {
            // the link's page SignIn follows the first page in one Sync, then its DEEPLINK action stores the link's member
            CcmdActivity main = StartAppTest.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://scriveneroil.example/SignIn?member=member@example.com")));
            assertEquals("SignIn", main.getCurrentPage());
            assertEquals("member@example.com", DataStore.getInstance().getData("SignInForm").getStringOrEmpty("memberId"));
        } finally {
            server.stop();
        }
    }
}
