package com.quaridor.ccmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.SplashActivity;
import com.quaridor.scriveneroil.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import standin.StandInApiServer;

/**
 * The start command (README "The start"): starts the stand-in server, then the app as Android
 * does (the Application, the launcher SplashActivity, its hand-over to CcmdActivity, the content
 * fetch, the first page), prints what that page shows and saves target/first-page.png.
 * Waits in src/pending/test/java until CcmdApplication, the activities and what they use compile
 * in src/main/java; then it goes to src/test/java.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CcmdApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    private static StandInApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInApiServer(Paths.get("stubs/standin/standin-data.json"));
        server.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void showsTheFirstPage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent handOver = awaitStartedActivity(splash.get());
        assertEquals(CcmdActivity.class.getName(), handOver.getComponent().getClassName());

        ActivityController<CcmdActivity> main = Robolectric.buildActivity(CcmdActivity.class, handOver).setup();
        runContentFetch(main.get());
        ViewGroup pageRoot = awaitPage(main.get());

        StringBuilder shown = new StringBuilder();
        describe(pageRoot, 0, shown);
        System.out.println("First page: " + main.get().getCurrentPage());
        System.out.print(shown);
        assertTrue("the first page shows nothing", shown.length() > 0);
        saveScreenshot(main.get().getWindow().getDecorView().getRootView(), new File("target/first-page.png"));
    }

    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("SplashActivity did not hand over");
    }

    /**
     * CcmdActivity enqueues the fetch as JobIntentService work; JobScheduler does not run it here,
     * so the same work intent is handed to the service.
     */
    private static void runContentFetch(CcmdActivity activity) throws Exception {
        Intent work = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT");
        work.putExtra("com.quaridor.ccmd.data.extra.REPO_TYPE", "RepoTypeRemote");
        work.putExtra("com.quaridor.ccmd.data.extra.REMOTE_URL", "");
        work.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", "{}");
        ContentRepoServiceKotlin service = Robolectric.buildService(ContentRepoServiceKotlin.class).create().get();
        Method onHandleWork = ContentRepoServiceKotlin.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
    }

    private static ViewGroup awaitPage(CcmdActivity activity) throws InterruptedException {
        ViewGroup pageRoot = activity.findViewById(R.id.ccmd_page_root);
        assertNotNull(pageRoot);
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (pageRoot.getChildCount() > 0 && !activity.getCurrentPage().isEmpty()) {
                ShadowLooper.idleMainLooper();
                return pageRoot;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page was shown");
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            line = "[field] " + (field.getText().length() > 0 ? field.getText() : field.getHint());
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            line = "[" + (box.isChecked() ? "x" : " ") + "] " + box.getText();
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                line = (view.isClickable() ? "[button] " : "") + text;
            }
        } else if (view instanceof ImageView) {
            line = view.isClickable() ? "[image button]" : "[image]";
        } else if (view instanceof WebView) {
            line = "[web] " + ((WebView) view).getUrl();
        }
        if (line != null) {
            out.append("  ".repeat(depth)).append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static void saveScreenshot(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
