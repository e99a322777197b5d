/*
 * Boots the app the way a launcher tap does and checks its first page against data that
 * StandInApiServer serves on the content URL's port. launch needs its steps in order. It creates
 * the content providers, waits for SplashActivity to start its next activity, and builds
 * CcmdActivity from that intent marked debuggable. It then runs the single queued content job on a
 * worker thread and polls until a page shows. The static work list in WorkKeepingJobScheduler
 * carries that job from CcmdActivity's enqueue to runWork. describe and withText walk the view
 * tree to print or find what is shown, and saveScreenshot draws the window into a PNG.
 */
package com.quaridor.ccmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.SplashActivity;
import com.quaridor.scriveneroil.R;

import app.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInApiServer;

/**
 * The start command (README "The start"): starts the stand-in server on the port of the app's
 * contentUrl setting, then the app as Android does (the Application, the launcher SplashActivity,
 * its hand-over to CcmdActivity, the content fetch, the first page), prints what that page shows
 * and saves target/first-page.png. Project content needs hidden strings (ConfigFetcher refuses its
 * auth type), so the app runs as a developer's debug run: debuggable, with debugJsonSourceURL set
 * to the content URL, which CcmdActivity hands to ContentRepoServiceKotlin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartAppTest.WorkKeepingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** Robolectric's JobScheduler drops enqueued work; this one keeps it so the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * This list is static so launch can read it, and launch removes the item it runs so a
         * later launch again finds exactly one.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is kept before the call passes on, so the parent shadow still records the
            // job as usual.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Test
    public void showsTheFirstPageWhoseButtonOpensSignIn() throws Exception {
        ShadowLog.stream = System.out; // the app's log goes with what the page shows
        // The port is taken from the app's content URI, so the app's own requests reach this
        // server.
        StandInApiServer server = startServer(HttpRequest.contentUri().getPort());
        try {
            CcmdActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            ViewGroup pageRoot = main.findViewById(R.id.ccmd_page_root);

            StringBuilder shown = new StringBuilder();
            describe(pageRoot, 0, shown);
            System.out.println("First page: " + main.getCurrentPage());
            System.out.print(shown);
            assertEquals("Welcome", main.getCurrentPage());
            assertTrue("the first page shows nothing", shown.length() > 0);
            // The screenshot is saved before the click, so it shows the first page.
            saveScreenshot(main.getWindow().getDecorView().getRootView(), new File("target/first-page.png"));

            withText(pageRoot, "Sign in").performClick(); // the Welcome page's button opens the sign-in page
            // Half a second of main-looper time lets the click's page change run before the page
            // name is read.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals("SignIn", main.getCurrentPage());
        } finally {
            server.stop();
        }
    }

    /** Starts the app with the launch intent as Android does, its content from the stand-in server; answers CcmdActivity once a page shows. */
    static CcmdActivity launch(Intent launch) throws Exception {
        createProviders();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // The intent SplashActivity started becomes CcmdActivity's intent, so any data and extras
        // it carries are kept.
        Intent handOver = awaitStartedActivity(splash.get());
        assertEquals(CcmdActivity.class.getName(), handOver.getComponent().getClassName());

        // The flag is set before CcmdActivity is built, so its creation sees the app as
        // debuggable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        handOver.putExtra("debugJsonSourceURL", HttpRequest.contentUri().toString());
        ActivityController<CcmdActivity> main = Robolectric.buildActivity(CcmdActivity.class, handOver).setup();
        // Setup must enqueue exactly one content job; finding none or several fails here.
        assertEquals(1, WorkKeepingJobScheduler.work.size());
        runWork(WorkKeepingJobScheduler.work.remove(0));
        awaitPage(main.get());
        return main.get();
    }

    static StandInApiServer startServer(int port) throws Exception {
        StandInApiServer server = new StandInApiServer(Paths.get("stubs/standin/standin-data.json"));
        // A busy port is retried every 200 ms, and after 300 retries, about a minute, the last
        // BindException is thrown.
        for (int i = 0; ; i++) {
            try {
                server.start(port);
                return server;
            } catch (BindException busy) { // another build's test holds the port
                if (i == 300) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Android creates the manifest's content providers as the app starts; Robolectric leaves it to the caller. */
    private static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each manifest provider is loaded by its class name and created with its own
        // ProviderInfo.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // Runs up to 100 rounds of the main looper with a 20 ms sleep between them, about two
        // seconds, so work the splash does on other threads has time to post its start.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("SplashActivity did not hand over");
    }

    /** Runs the enqueued work as JobIntentService does, off the main thread, while the main looper turns. */
    private static void runWork(Intent work) throws Exception {
        ContentRepoServiceKotlin service = Robolectric.buildService(ContentRepoServiceKotlin.class).create().get();
        // onHandleWork is looked up as a declared method and made accessible, so the test can call
        // it directly.
        Method onHandleWork = ContentRepoServiceKotlin.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The worker thread cannot throw into the test, so it leaves any exception in failure; a
        // failure inside onHandleWork comes back wrapped in InvocationTargetException.
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        worker.start();
        // The main looper turns between 20 ms joins, for up to 500 rounds or about ten seconds, so
        // work the fetch posts to the main thread can run.
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            worker.join(20);
        }
        assertFalse("the content fetch did not end", worker.isAlive());
        if (failure.get() != null) {
            throw new AssertionError("the content fetch failed", failure.get());
        }
    }

    private static ViewGroup awaitPage(CcmdActivity activity) throws InterruptedException {
        ViewGroup pageRoot = activity.findViewById(R.id.ccmd_page_root);
        assertNotNull(pageRoot);
        // Polls for up to 200 rounds of 20 ms, about four seconds.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // A page counts as shown once the root has children and the activity reports a
            // non-empty page name.
            if (pageRoot.getChildCount() > 0 && !activity.getCurrentPage().isEmpty()) {
                for (int settle = 0; settle < 10; settle++) { // images load on Picasso's threads and land after its batch delay
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                }
                return pageRoot;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no page was shown");
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // Views that are invisible or gone are skipped, along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        // EditText and CompoundButton extend TextView, so they must be tested first or they would
        // print as plain text.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field prints its hint instead.
            line = "[field] " + (field.getText().length() > 0 ? field.getText() : field.getHint());
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            line = "[" + (box.isChecked() ? "x" : " ") + "] " + box.getText();
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // A plain TextView with a click listener is labelled as a button too.
                line = (view instanceof Button || view.hasOnClickListeners() ? "[button] " : "") + text;
            }
        } else if (view instanceof ImageView) {
            line = view.hasOnClickListeners() ? "[image button]" : "[image]";
        } else if (view instanceof WebView) {
            line = "[web] " + ((WebView) view).getUrl();
        } else if (view instanceof MapView) {
            line = "[map]";
        }
        if (line != null) {
            // Each depth level adds two spaces, starting from none at the page root.
            out.append("  ".repeat(depth)).append(line).append('\n');
        }
        // Children are walked even when this view printed no line of its own.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static View withText(View view, String text) {
        // The search is depth-first in child order, the first exact text match wins, and null
        // comes back when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void saveScreenshot(View root, File file) throws Exception {
        // A root that has not been laid out falls back to 1080 by 1920, so createBitmap never gets
        // a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
