/*
 * Runs a single-activity UI that swaps content pages, a custom popup and a session popup as
 * fragments into three FrameLayout roots. On create it either loads stored project data or
 * enqueues a content-repo fetch behind a delayed spinner. The FETCH_CONTENT_FINISHED broadcast
 * then calls loadContent, which applies settings and waits for the remote config task before
 * opening a force-update page, a deep link, or the home or login page. navigateTo pushes page
 * names on pageStack and onBackNavigation pops them. Lifecycle callbacks register local receivers
 * between onStart and onStop, save form values on pause and restore them on resume, and route
 * permission results to modules before stored requests.
 */
package com.quaridor.ccmd.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.support.percent.PercentFrameLayout;

import app.action.ActionDispatcher;
import app.action.UiHelper;
import app.api.AnalyticsTracker;
import app.api.DeepLinkHandler;
import app.api.LoginDataHelper;
import app.api.MemberRequests;
import api.ViewTracker;
import app.error2.AnimationUtilsKt;
import app.error2.BaseActivity;
import app.error2.UnusedSignalT;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.client.EventBridge;
import app.data.ApiResponse;
import app.data.CacheManager;
import app.data.ConfigRegistry;
import app.data.ContentManager;
import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.data.DataEvents;
import messaging.PushLinkHelper;
import app.bridge.ModuleRegistry;
import ui.popup.CustomPopupFragment;
import ui.popup.FingerprintDialogFragment;
import ui.popup.SystemPopupFragment;
import registrar.AppRegistrar;
import app.updatecheck.RemoteConfigKt;
import session.SessionCleaner;
import app.util.ColorValue;
import app.util.InputSpec;
import app.util.Logger;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.DataUtilKotlin;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.scriveneroil.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.melvero.common.event.EventManager;
import com.melvero.common.module.IPermissionModule;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other code can reach the running screen through the static instance field and the public
 * navigation, popup and permission methods below; PageFragment reports back through its Listener
 * interface.
 */
public class CcmdActivity
extends BaseActivity
implements PageFragment.Listener {
    private static final String TAG = "CcmdActivity";
    /**
     * onCreate sets this to the most recently created instance; onDestroy clears it if it is
     * still this one.
     */
    public static CcmdActivity instance;
    /**
     * Holds the current page fragment; navigateTo replaces its content with R.id.ccmd_page_root.
     */
    public FrameLayout pageRoot;
    /**
     * Holds the custom popup fragment; it starts GONE, showCustomPopup makes it VISIBLE and
     * dismissPopups or onPopupRemoved hide it again.
     */
    public FrameLayout customPopupRoot;
    private LinearLayout debugErrorPopup;
    /**
     * Holds the session popup fragment; showSessionPopup makes it VISIBLE on top of the other two
     * roots.
     */
    public FrameLayout sessionPopupRoot;
    /**
     * The spinner container and its two rotating parts are bound in onCreate and driven by
     * progressRunnable and hideProgress.
     */
    private View progressContainer;
    private View progressOuter;
    private View progressInner;
    /**
     * applySettings replaces this with the settings' loggedInDefaultPage value; it is the target
     * whenever UiHelper.hasCredentials() is true.
     */
    private String homePage = "HomeRewards";
    /**
     * Set by setCurrentPage; back navigation compares against it and onActivityResult looks up the
     * page to fill scanned values into.
     */
    private String currentPage = "";
    /**
     * Name of the custom popup being shown; it is cleared by dismissPopups and onPopupRemoved, and
     * onActivityResult uses it for barcode results while the popup root is visible.
     */
    String pendingPage = "";
    public String loginPage = "Login";
    private PageFragment pageFragment;
    private CustomPopupFragment customPopup;
    private CustomPopupFragment sessionPopup;
    /**
     * Name of the session popup target; set by showSessionPopup and cleared by dismissPopups.
     */
    private String popupTarget = "";
    /**
     * These three start out holding settings keys: applySettings looks each key up and stores the
     * resulting message text (or its default) in the same field, so after settings are applied
     * they hold texts that navigateTo passes to every PageFragment.
     */
    private String locationsGrantedMessage = "locationsAccessAlreadyGrantedMessage";
    private String locationsDisabledMessage = "locationsAccessDisabledMessage";
    private String locationSettingsOffMessage = "locationSettingsTurnedOffMessage";
    /**
     * Replaced in applySettings, first from ConfigRegistry and then from the settings if the
     * config value is empty.
     */
    private String retailerId = "retailerId";
    /**
     * Read from the ccmdDeepLinkUri extra in onCreate; a non-empty value makes
     * fetchFinishedReceiver load content and onForceUpdateOrLink route through DeepLinkHandler.
     */
    private Uri deepLinkUri;
    /**
     * Counter for permission request codes; requestPermission increments it before use, so the
     * first request gets 1001, the next 1002, and so on.
     */
    private int requestCode = 1000;
    /**
     * Maps a request code to a three-item list in fixed order: permission at index 0, element at
     * 1, action at 2, which onRequestPermissionsResult reads back by position. onStop empties it.
     */
    private HashMap<Integer, ArrayList<Object>> pendingPermissionRequests = new HashMap<>();
    /**
     * Raw stack of page names; navigateTo pushes each target it commits and onBackNavigation pops
     * two and re-pushes one through navigateTo.
     */
    Stack pageStack = new Stack();
    /**
     * Page element of the last committed navigation; onPause collects form values from it and
     * onResume writes them back into it.
     */
    private UiElement currentElement = null;
    /**
     * True after showCustomPopup commits a popup; navigateTo and onPopupRemoved set it false.
     */
    private boolean popupOpen = false;
    private JsonData pendingAction;
    /**
     * Main-looper handler for page-scoped posts; navigateTo clears all its callbacks on every page
     * change, so it is kept apart from mainHandler, whose spinner and remote-config posts must
     * survive navigation.
     */
    private Handler postHandler;
    private Timer timer;
    private Handler mainHandler;
    /**
     * Handles DATA_LOAD_FINISHED: when both responseData and actionData extras are present it
     * marks the action's state; when either is missing it shows the generic error popup unless
     * suppressError is set.
     */
    private BroadcastReceiver apiResponseReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            // An absent or empty extra becomes null, which sends the broadcast to the generic
            // error path at the end.
            ApiResponse response = !TextUtils.isEmpty(intent.getStringExtra("responseData")) ? new ApiResponse(intent.getStringExtra("responseData")) : null;
            JsonData actionData = !TextUtils.isEmpty(intent.getStringExtra("actionData")) ? new JsonData(intent.getStringExtra("actionData")) : null;
            boolean suppressError = intent.getBooleanExtra("suppressError", false);
            if (response != null && actionData != null) {
                Logger.info("PageFragment", new StringBuilder().append("actionData = ").append(actionData.toString()).toString());
                Logger.info("PageFragment", new StringBuilder().append("responseData = ").append(response.toString()).toString());
                // Failure branch: a valid error response marks the action failed and shows its
                // error popup; an invalid one is marked failed and only logged.
                if (!response.isSuccess() && !suppressError) {
                    if (response.isValid() && !suppressError) {
                        ActionDispatcher.updateState(actionData, "failed");
                        CcmdActivity.this.showApiError(response, suppressError);
                    } else {
                        ActionDispatcher.updateState(actionData, "failed");
                        Logger.error(CcmdActivity.TAG, new StringBuilder().append("Api Response Data is null : ").append(actionData.toString()).toString());
                    }
                } else {
                    ActionDispatcher.updateState(actionData, "success");
                }
                return;
            }
            // showApiError with null builds a fixed "Error" / "system Error" popup, or does
            // nothing when suppressError is true.
            CcmdActivity.this.showApiError(null, suppressError);
        }
    };
    /**
     * Handles DATA_CHANGED by telling IndexedPathTracker which data container changed; the
     * notification is moved to the UI thread because bound views may update in response.
     */
    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, final Intent d2) {
            try {
                CcmdActivity.this.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        String dataContainer = d2.getStringExtra("dataContainer");
                        Logger.info("PageFragment", new StringBuilder().append("dataChangedReceiver = ").append(dataContainer).toString());
                        IndexedPathTracker.getInstance().notifyChanged(dataContainer);
                    }
                });
            }
            catch (UnusedSignalT unusedSignalT) {
            }
        }
    };
    /**
     * Handles FETCH_CONTENT_FINISHED and calls loadContent only when the fetch changed project
     * data, a deep link is pending, or the launch data names a launch page; a plain refresh with
     * none of these is ignored.
     */
    private BroadcastReceiver fetchFinishedReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            // Without the launch-data extra an empty object is used, so the launchPageName test
            // below fails for it.
            JsonData launchData = intent.hasExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA") ? new JsonData(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA")) : new JsonData("{}");
            boolean projectDataFetched = intent.getBooleanExtra("projectDataChanged", false);
            // loadContentOnLaunch always sets launchPageName, so a fetch it started reaches
            // loadContent even when projectDataChanged is false.
            if (projectDataFetched || CcmdActivity.this.deepLinkUri != null && !TextUtils.isEmpty(CcmdActivity.this.deepLinkUri.toString()) || !TextUtils.isEmpty(launchData.getStringOrEmpty("launchPageName"))) {
                CcmdActivity.this.loadContent();
            }
        }
    };
    /**
     * Shows the spinner and starts both rotations; showProgressDelayed posts it 250 ms ahead and
     * hideProgress removes it, so a load that ends within 250 ms never shows the spinner.
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public void run() {
            CcmdActivity.this.progressContainer.setVisibility(View.VISIBLE);
            Animation outerAni = AnimationUtils.loadAnimation(CcmdActivity.this.getActivityContext(), R.anim.progress_rotate_outer);
            CcmdActivity.this.progressOuter.startAnimation(outerAni);
            Animation innerAni = AnimationUtils.loadAnimation(CcmdActivity.this.getActivityContext(), R.anim.progress_rotate_inner);
            CcmdActivity.this.progressInner.startAnimation(innerAni);
        }
    };

    /**
     * While the custom popup root is shown, the tag is searched only inside it; otherwise the page
     * root is searched first and the popup root is the fallback when nothing matches.
     */
    protected View findViewByTag(String tag) {
        View tagView = this.customPopupRoot.isShown() ? this.customPopupRoot.findViewWithTag(tag) : this.pageRoot.findViewWithTag(tag);
        return tagView == null ? this.customPopupRoot.findViewWithTag(tag) : tagView;
    }

    final CcmdActivity getActivityContext() {
        return this;
    }

    /**
     * Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS; with no focused view there is no window token
     * and nothing is hidden.
     */
    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)this.getSystemService("input_method");
        if (this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 2);
        }
    }

    /**
     * Builds the app settings from the project data's settings child or, without one, from the
     * static settings container, stores them as persisted SettingsData with versionInfo added, and
     * then copies page names, messages, spinner colour and retailer id into fields.
     */
    private void applySettings(JsonData data) {
        JsonData settingsObj = data.hasKey("settings") ? data.getChild("settings") : UiHelper.loadPageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        // The fallback lookup can give null; an empty object keeps the putChild and reads below
        // working.
        if (settingsObj == null) {
            settingsObj = new JsonData();
        }
        settingsObj.putChild("versionInfo", ExpressionUtils.buildAppInfo(this));
        DataStore.getInstance().store("SettingsData", settingsObj, "persist");
        DataUtilKotlin.Companion.loadStaticSettings(data);
        ActionDispatcher.executeAction(new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}"));
        if (settingsObj.hasKey("loadingIndicatorSpinnerColor")) {
            ColorValue color = settingsObj.getColorValue("loadingIndicatorSpinnerColor", "#80666666");
            // DST_ATOP tints the spinner container's background with the configured colour;
            // without the key the background is left as it is.
            this.progressContainer.getBackground().setColorFilter(color.getValue().intValue(), PorterDuff.Mode.DST_ATOP);
        }
        this.loginPage = settingsObj.getStringOrEmpty("loggedOutDefaultPage");
        this.homePage = settingsObj.getStringOrEmpty("loggedInDefaultPage");
        // The current field value is used as the lookup key, as set up in the field declarations.
        this.locationsGrantedMessage = settingsObj.getStringOrDefault(this.locationsGrantedMessage, "You have already granted location access");
        this.locationsDisabledMessage = settingsObj.getStringOrDefault(this.locationsDisabledMessage, "Please allow location access");
        this.locationSettingsOffMessage = settingsObj.getStringOrDefault(this.locationSettingsOffMessage, "Please turn on your locations");
        this.retailerId = ConfigRegistry.getConfigValue("retailerId");
        if (TextUtils.isEmpty(this.retailerId)) {
            this.retailerId = settingsObj.getStringOrEmpty("retailerId");
        }
        // The retailer id is stored as persisted RetailerData before ConfigRegistry reloads the
        // app config.
        JsonData retailerData = new JsonData("{}");
        retailerData.putString("retailerId", this.retailerId);
        DataStore.getInstance().store("RetailerData", retailerData, "persist");
        ConfigRegistry.reloadAppConfig();
    }

    /**
     * Navigation with no previous-state marker, used by logoutAndGoTo on the UI thread.
     */
    private void navigateSafely(JsonData data) {
        try {
            this.navigateTo(data, "");
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * A module that recognises the request code consumes the result and sets stopFlag, which makes
     * onRequestPermissionsResult skip its own pending requests; forEach still calls every
     * remaining module.
     */
    private void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, AtomicBoolean stopFlag, IPermissionModule module) {
        if (module.isThisPermissionResult(requestCode)) {
            module.onThisPermissionResult(this, requestCode, permissions, grantResults);
            stopFlag.set(true);
        }
    }

    /**
     * Lets each registered permission module react to onResume; used from a forEach lambda.
     */
    private void resumePermissionModule(IPermissionModule module) {
        try {
            module.onCcmdActivityResume(this);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Lets each registered permission module react to onStart; used from a forEach lambda.
     */
    private void startPermissionModule(IPermissionModule module) {
        try {
            module.onCcmdActivityStart(this);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Decides the first screen after launch: ForceUpdate wins over everything, an absent or empty
     * URI goes to the home page when credentials exist and to the login page otherwise, and a deep
     * link goes through DeepLinkHandler with that page as fallback. The AppLaunch trace stops on
     * every path.
     */
    private void onForceUpdateOrLink(boolean forceUpdate, Uri uri) {
        String targetPage = UiHelper.hasCredentials() ? this.homePage : this.loginPage;
        if (forceUpdate || uri == null || TextUtils.isEmpty(uri.toString())) {
            JsonData data = new JsonData("{}");
            data.putString("cmd", "GOTO");
            data.putString("target", forceUpdate ? "ForceUpdate" : targetPage);
            this.navigateTo(data, "");
        } else {
            DeepLinkHandler.getInstance().handleDeepLink(this.getActivityContext(), targetPage, uri, this.getNotificationSyncAction());
        }
        ((CcmdApplication)this.getApplication()).stopTrace("AppLaunch");
    }

    /**
     * forceUpdate needs both a ForceUpdate page in the content and the remote config flag, so
     * content without that page never blocks the app; the decision is posted to the main looper
     * before navigating.
     */
    private void onRemoteConfigFetched(Uri uri, Task task) {
        boolean forceUpdate = ContentManager.getInstance().hasPage("ForceUpdate") && RemoteConfigKt.isForceUpdateRequired();
        this.getMainHandler().post(() -> this.onForceUpdateOrLink(forceUpdate, uri));
    }

    /**
     * With project data present it applies settings, hides the spinner and waits for the remote
     * config task, whose listener chooses the first page; with empty data it hides the spinner and
     * shows the error popup built from an empty response.
     */
    private void loadContent() {
        try {
            JsonData data = DataStore.getInstance().getProjectData(null);
            if (!data.isEmpty()) {
                this.applySettingsSafely(data);
                this.hideProgress();
                this.addRemoteConfigListener(this.deepLinkUri);
            } else {
                this.hideProgress();
                this.showApiError(new ApiResponse("{}"), false);
            }
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Applies settings from loadContent through a wrapper with its own catch.
     */
    private void applySettingsSafely(JsonData data) {
        try {
            this.applySettings(data);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * The listener receives the deep link URI captured now; a Play Services Task that has already
     * completed still calls a listener added later.
     */
    private void addRemoteConfigListener(Uri uri) {
        try {
            RemoteConfigKt.getInitTaskProvider().addOnCompleteListener(task -> this.onRemoteConfigFetched(uri, task));
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Writes stored form values back into a page tree: group elements recurse into their children,
     * text and date fields receive {"value": string} and image and switch fields receive {"value":
     * boolean}, each keyed by the element's name. Null or empty data changes nothing.
     */
    private void applyDataToElement(UiElement element, JsonData pageData) {
        if (pageData == null || pageData.isEmpty()) {
            return;
        }
        if (element == null) {
            return;
        }
        if (element.isPageView()) {
            for (Object child : ((GroupElement)element).getChildren()) {
                this.applyDataToElement((UiElement)child, pageData);
            }
        } else if (element instanceof InputFieldComponent) {
            JsonData value = new JsonData();
            value.putString("value", pageData.getStringOrEmpty(element.name));
            element.onDataChanged(value);
        } else if (element instanceof DateField) {
            JsonData value = new JsonData();
            value.putString("value", pageData.getStringOrEmpty(element.name));
            element.onDataChanged(value);
        } else if (element instanceof ImageField) {
            JsonData value = new JsonData();
            value.putBoolean("value", pageData.getBoolean(element.name));
            element.onDataChanged(value);
        } else if (element instanceof SwitchComponent) {
            JsonData value = new JsonData();
            value.putBoolean("value", pageData.getBoolean(element.name));
            element.onDataChanged(value);
        }
    }

    /**
     * Collects form values from a page tree into pageData, keyed by element name, and renders each
     * leaf after reading it. Recursive calls share and fill the same pageData object, so their
     * return values are not needed. For example, an input named email and a switch named remember
     * give {"email": text, "remember": true}.
     */
    private JsonData collectElementData(UiElement element, JsonData pageData) {
        if (element == null) {
            return pageData;
        }
        try {
            if (element.isPageView()) {
                for (Object child : ((GroupElement)element).getChildren()) {
                    this.collectElementData((UiElement)child, pageData);
                }
            } else if (element instanceof InputFieldComponent) {
                InputFieldComponent input = (InputFieldComponent)element;
                // An InputSpec, when present, reformats the typed text before it is stored.
                String text = input.getText2();
                InputSpec format = input.format;
                if (format != null) {
                    text = format.formatValue(text);
                }
                pageData.putString(element.name, text);
                element.render();
            } else if (element instanceof DateField) {
                DateField dateInput = (DateField)element;
                String text = dateInput.getText2();
                pageData.putString(element.name, text);
                element.render();
            } else if (element instanceof ImageField) {
                pageData.putBoolean(element.name, ((ImageField)element).selected);
                element.render();
            } else if (element instanceof SwitchComponent) {
                pageData.putBoolean(element.name, ((SwitchComponent)element).selected);
                element.render();
            }
            return pageData;
        }
        catch (UnusedSignalT unusedSignalT) {
            return null;
        }
    }

    /**
     * A deep link adds FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, so
     * the launch replaces any existing task. The sync action travels as a string and is parsed
     * back by getNotificationSyncAction.
     */
    public static Intent createIntent(Context context, JsonData data) {
        Intent intent = new Intent(context, CcmdActivity.class);
        if (data != null) {
            String uri = data.getStringOrEmpty("launchDeepLinkUri");
            if (!TextUtils.isEmpty(uri)) {
                Uri dl = Uri.parse(uri);
                // The URI travels as a Parcelable extra; onCreate reads it back with
                // getParcelableExtra.
                intent.putExtra("ccmdDeepLinkUri", dl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // Without a notificationSyncAction child no extra is added and
            // getNotificationSyncAction later returns null.
            JsonData notificationSyncAction = data.getChild("notificationSyncAction");
            if (notificationSyncAction != null) {
                intent.putExtra("notificationSyncAction", notificationSyncAction.toString());
            }
        }
        return intent;
    }

    /**
     * It prefers a visible custom popup's child manager. Next comes the page fragment's child
     * manager when the popup root is GONE or INVISIBLE and the page is visible. Otherwise
     * it uses the activity's own manager.
     */
    public FragmentManager getActiveFragmentManager() {
        FragmentManager fm = this.getSupportFragmentManager();
        if (this.customPopupRoot.getVisibility() == View.VISIBLE && this.customPopup != null && this.customPopup.isVisible()) {
            return this.customPopup.getChildFragmentManager();
        }
        if ((this.customPopupRoot.getVisibility() == View.GONE || this.customPopupRoot.getVisibility() == View.INVISIBLE) && this.pageRoot.getVisibility() == View.VISIBLE && this.pageFragment != null && this.pageFragment.isVisible()) {
            fm = this.pageFragment.getChildFragmentManager();
        }
        return fm;
    }

    /**
     * Reads the page name from the session store rather than from the currentPage field;
     * setCurrentPage writes that store under currentPage.
     */
    public String getCurrentPage() {
        try {
            return DataStore.getInstance().getSessionValue("currentPage");
        }
        catch (UnusedSignalT sessionData) {
            return null;
        }
    }

    public String getLocationSettingsOffMessage() {
        return this.locationSettingsOffMessage;
    }

    /**
     * Parses the sync action string that createIntent stored; returns null when the extra is
     * absent or empty. Because onNewIntent calls setIntent, it reads the most recent launch
     * intent.
     */
    public JsonData getNotificationSyncAction() {
        JsonData ret = null;
        if (this.getIntent().hasExtra("notificationSyncAction")) {
            String syncActionString = this.getIntent().getStringExtra("notificationSyncAction");
            if (!TextUtils.isEmpty(syncActionString)) {
                ret = new JsonData(syncActionString);
            }
        }
        return ret;
    }

    public Handler getPostHandler() {
        if (this.postHandler == null) {
            this.postHandler = new Handler(Looper.getMainLooper());
        }
        return this.postHandler;
    }

    /**
     * Created on first call and kept for the activity's life.
     */
    public Timer getTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
        }
        return this.timer;
    }

    /**
     * Main-looper handler used for the delayed spinner and for the remote-config result.
     */
    public Handler getMainHandler() {
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        return this.mainHandler;
    }

    /**
     * Order of checks: a target web view with history goes back one step and nothing else happens;
     * an open popup is dismissed; otherwise the page stack is unwound. BackEvent fires after the
     * popup and stack paths, and the method returns true unless the catch returns false.
     */
    public boolean onBackNavigation(JsonData data) {
        try {
            // A web view target goes back within its own history first
            if (data != null && data.hasKey("target")) {
                View view = this.findViewByTag(data.getStringOrEmpty("target"));
                if (view != null && WebView.class.isInstance(view)) {
                    WebView webView = (WebView)view;
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }
            if (this.customPopup != null && this.customPopupRoot.getVisibility() == View.VISIBLE || this.sessionPopup != null) {
                this.dismissPopups();
            } else {
                // Drops the entries whose names start with the current page name followed by a
                // colon.
                UiElement.clearPagesWithPrefix(this.currentPage + ":");
                // With one page or none left, back closes the activity.
                if (this.pageStack.size() <= 1) {
                    this.finish();
                } else {
                    // Two pops are needed because navigateTo pushes the target again. For example,
                    // [Home, Offers, Details] pops Details, then Offers, and navigating to Offers
                    // restores [Home, Offers]. If the popped name equals the current page, nothing
                    // navigates and the entry stays removed.
                    this.pageStack.pop();
                    if (this.pageStack.size() > 0) {
                        String target = this.pageStack.pop().toString();
                        if (!target.equalsIgnoreCase(this.currentPage)) {
                            if (this.pageFragment != null) {
                                // The leaving page fragment is removed in its own transaction
                                // before the new one replaces the root.
                                this.getSupportFragmentManager().beginTransaction().remove(this.pageFragment).commit();
                            }
                            JsonData gotoData = new JsonData("{\"cmd\":\"Goto\"}");
                            gotoData.putString("target", target);
                            // withPreviousState makes navigateTo mark the new PageFragment's
                            // arguments so it can rebuild the page as it was.
                            this.navigateTo(gotoData, "withPreviousState");
                        }
                    } else {
                        this.finish();
                    }
                }
            }
            EventManager.executeEvent("BackEvent");
            return true;
        }
        catch (UnusedSignalT data2) {
            return false;
        }
    }

    /**
     * Posts a PopupCloseTask to the UI thread and returns true at once, before the popup is
     * closed.
     */
    public boolean closePopupAsync(JsonData data) {
        try {
            this.runOnUiThread(new PopupCloseTask(this, data));
            return true;
        }
        catch (UnusedSignalT data2) {
            return false;
        }
    }

    /**
     * Logout order: popups go first, then the cache and session data, then LogoutEvent, then the
     * page stack and bridge events are cleared, and finally navigation is posted to the UI thread.
     * The target is the login page unless data carries a target.
     */
    public boolean logoutAndGoTo(JsonData data) {
        this.dismissPopups();
        DataStore.getInstance().clearCache();
        SessionCleaner.Companion.clear();
        EventManager.executeEvent("LogoutEvent");
        String targetPage = this.loginPage;
        if (data != null && !data.isEmpty() && data.hasKey("target")) {
            targetPage = data.getStringOrEmpty("target");
        }
        this.clearPageStack();
        EventBridge.clearEvents();
        JsonData gotoData = new JsonData("{}");
        gotoData.putString("target", targetPage);
        this.runOnUiThread(() -> this.navigateSafely(gotoData));
        return true;
    }

    /**
     * Without project data it shows the delayed spinner and enqueues a remote fetch whose launch
     * data names the home or login page; that name is what lets fetchFinishedReceiver call
     * loadContent when the fetch ends. With data present it loads straight away.
     */
    public void loadContentOnLaunch() {
        if (DataStore.getInstance().getProjectData(null) == null || DataStore.getInstance().getProjectData(null).isEmpty()) {
            this.showProgressDelayed();
            String targetPage = UiHelper.hasCredentials() ? this.homePage : this.loginPage;
            JsonData launchData = new JsonData("{}");
            launchData.putString("launchPageName", targetPage);
            ContentRepoServiceKotlin.Companion.enqueue(this, "RepoTypeRemote", "", launchData);
        } else {
            this.loadContent();
        }
    }

    /**
     * Shows a page as the custom popup above the current page. Returns false when the page is
     * missing, not allowed for the login state, or is one-time content already recorded; returns
     * true once the popup transaction is committed.
     */
    public boolean showCustomPopup(JsonData pageData) {
        AnalyticsTracker.Companion.getInstance().clearTags();
        String targetPage = pageData.getStringOrEmpty("target");
        // A target starting with |~ is a template and is resolved to a page name first.
        if (targetPage.startsWith("|~")) {
            targetPage = ExpressionUtils.resolveTemplateNoParams(targetPage);
        }
        UiElement page = ContentManager.getInstance().getPage(targetPage, pageData, this);
        if (page != null) {
            ViewTracker.getInstance().trackView(page.analyticsTag, ViewTracker.ViewType.CUSTOM_POPUP_VIEW, pageData.getStringOrEmpty("target"), this);
            // One-time content is recorded under its page name with the app version string; once
            // that key exists in the persisted OneTimeContentData, later calls return false for
            // that page.
            if (page.oneTimeContent) {
                JsonData metadata = DataStore.getInstance().getData("OneTimeContentData");
                if (metadata == null) {
                    metadata = new JsonData();
                }
                if (metadata.hasKey(targetPage)) {
                    return false;
                }
                metadata.putString(targetPage, this.getResources().getString(R.string.version_name_string));
                DataStore.getInstance().store("OneTimeContentData", metadata, "persist");
            }
            if (this.shouldShow(page)) {
                this.pageRoot.setVisibility(View.VISIBLE);
                this.customPopupRoot.setVisibility(View.VISIBLE);
                this.pendingPage = targetPage;
                UiElement pageElement = ContentManager.getInstance().getPage(targetPage, pageData, this);
                // Gravity combines the page's vertical and horizontal
                // alignment.
                FrameLayout.LayoutParams layoutParams = new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = pageElement.alignV | pageElement.alignH;
                this.customPopupRoot.setLayoutParams(layoutParams);
                // The same effects serve enter/popEnter (targetEffect) and exit/popExit
                // (sourceEffect); commitAllowingStateLoss lets the popup open even after
                // onSaveInstanceState.
                this.customPopup = CustomPopupFragment.newInstance(pageData.toString());
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(AnimationUtilsKt.animationResId(pageData.getStringOrEmpty("targetEffect")), AnimationUtilsKt.animationResId(pageData.getStringOrEmpty("sourceEffect")), AnimationUtilsKt.animationResId(pageData.getStringOrEmpty("targetEffect")), AnimationUtilsKt.animationResId(pageData.getStringOrEmpty("sourceEffect")));
                // The fragment is tagged with the page name.
                transaction.replace(R.id.ccmd_custom_popup_root, this.customPopup, targetPage);
                transaction.commitAllowingStateLoss();
                this.popupOpen = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Like showCustomPopup but for the session root: no one-time check or view tracking, all three
     * roots become visible, and only an enter animation is set (0 means none for exit).
     */
    public boolean showSessionPopup(JsonData pageData) {
        String targetPage = pageData.getStringOrEmpty("target");
        if (targetPage.startsWith("|~")) {
            targetPage = ExpressionUtils.resolveTemplateNoParams(targetPage);
        }
        UiElement page = ContentManager.getInstance().getPage(targetPage, pageData, this);
        if (page != null && this.shouldShow(page)) {
            this.pageRoot.setVisibility(View.VISIBLE);
            this.customPopupRoot.setVisibility(View.VISIBLE);
            this.sessionPopupRoot.setVisibility(View.VISIBLE);
            this.popupTarget = targetPage;
            UiElement pageElement = ContentManager.getInstance().getPage(targetPage, pageData, this);
            FrameLayout.LayoutParams layoutParams = new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = pageElement.alignV | pageElement.alignH;
            this.sessionPopupRoot.setLayoutParams(layoutParams);
            this.sessionPopup = CustomPopupFragment.newInstance(pageData.toString());
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimationUtilsKt.animationResId(pageData.getStringOrEmpty("targetEffect")), 0);
            transaction.replace(R.id.ccmd_session_popup_root, this.sessionPopup, targetPage);
            transaction.commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * A null response counts as handled and shows nothing; otherwise the popup is shown as a
     * dialog fragment tagged SHOWSYSTEMPOPUP, and false is returned only through the catch.
     */
    public boolean showSystemPopup(JsonData response) {
        if (response == null) {
            return true;
        }
        try {
            SystemPopupFragment.newInstance(response.toString()).show(this.getSupportFragmentManager(), "SHOWSYSTEMPOPUP");
        }
        catch (UnusedSignalT e2) {
            return false;
        }
        return true;
    }

    /**
     * The pending delayed show is cancelled first, so a call within 250 ms of showProgressDelayed
     * keeps the spinner from ever appearing; the views are then hidden on the UI thread.
     */
    public void hideProgress() {
        this.getMainHandler().removeCallbacks(this.progressRunnable);
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // The null check covers calls made before onCreate has bound the spinner views.
                if (CcmdActivity.this.progressContainer != null) {
                    // INVISIBLE: the container keeps its layout space.
                    CcmdActivity.this.progressContainer.setVisibility(View.INVISIBLE);
                    CcmdActivity.this.progressOuter.clearAnimation();
                    CcmdActivity.this.progressInner.clearAnimation();
                }
            }
        });
    }

    /**
     * Replaces the page root with the payload's target page. A logged-in user with stored deferred
     * deep-link data is sent through DeepLinkHandler instead and the target is ignored. An empty
     * target, an unknown page or a page not allowed for the login state leaves the screen
     * unchanged, though a found page's view is tracked before the login check.
     */
    public void navigateTo(JsonData payload, String prevState) {
        AnalyticsTracker.Companion.getInstance().clearTags();
        String targetPage = payload.getStringOrEmpty("target");
        if (targetPage.startsWith("|~")) {
            targetPage = ExpressionUtils.resolveTemplateNoParams(targetPage);
        }
        String sourceEffect = payload.getStringOrEmpty("sourceEffect");
        String targetEffect = payload.getStringOrEmpty("targetEffect");
        if (UiHelper.hasCredentials() && DataStore.getInstance().getData("Internal_DeferredDeepLinkData") != null) {
            String defaultPage = UiHelper.hasCredentials() ? this.homePage : this.loginPage;
            DeepLinkHandler.getInstance().handleDeferredDeepLink(this.getActivityContext(), defaultPage, sourceEffect, targetEffect);
            return;
        }
        if (!TextUtils.isEmpty(targetPage)) {
            UiElement page = ContentManager.getInstance().getPage(targetPage, payload, this);
            if (page != null) {
                ViewTracker.getInstance().trackView(page.analyticsTag, ViewTracker.ViewType.SCREEN_VIEW, targetPage, this);
                if (this.shouldShow(page)) {
                    this.pageRoot.setVisibility(View.VISIBLE);
                    // The custom popup root is hidden when a new page is shown.
                    this.customPopupRoot.setVisibility(View.GONE);
                    this.hideKeyboard();
                    // The page handler's timers (TIMER with scope "page") end with the page they ran on.
                    this.getPostHandler().removeCallbacksAndMessages(null);
                    this.pageFragment = PageFragment.newInstance(payload.toString());
                    // prevState comes from onBackNavigation; any other value, such as "", builds a
                    // fresh page.
                    if (prevState.equalsIgnoreCase("withPreviousState")) {
                        this.pageFragment.getArguments().putString("withPreviousState", "true");
                    }
                    this.pageFragment.getArguments().putString("locationsAccessAlreadyGrantedMessage", this.locationsGrantedMessage);
                    this.pageFragment.getArguments().putString("locationsAccessDisabledMessage", this.locationsDisabledMessage);
                    this.pageFragment.getArguments().putString("locationSettingsTurnedOffMessage", this.locationSettingsOffMessage);
                    // A finishing activity gets no transaction, no stack push and no change to
                    // currentElement.
                    if (!this.isFinishing()) {
                        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                        // Enter uses targetEffect and exit uses sourceEffect; pop animations are
                        // 0, meaning none.
                        transaction.setCustomAnimations(AnimationUtilsKt.animationResId(targetEffect), AnimationUtilsKt.animationResId(sourceEffect), 0, 0);
                        transaction.replace(R.id.ccmd_page_root, this.pageFragment);
                        this.pageStack.push(targetPage);
                        transaction.commitAllowingStateLoss();
                        this.popupOpen = false;
                        this.currentElement = page;
                    }
                }
            }
        }
    }

    /**
     * Three cases by biometric status and mode: feature turned off in verify mode while SystemData
     * has biometrics enabled resets the stored biometric preference; allInfoAvailable in verify
     * mode shows the verify dialog; loginInfoNotPersisted in acquire mode shows the acquire
     * dialog. Any other pair does nothing.
     */
    public void startFingerprintFlow(JsonData formData, String mode) {
        if (ApiClient.getInstance().getBiometricAuthStatus().equals("biometricAuthenticationFeatureTurnedOff") && mode.equals("verifyMode") && DataStore.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled")) {
            LoginDataHelper.resetBiometricPreference();
        } else if (ApiClient.getInstance().getBiometricAuthStatus().equals("allInfoAvailable") && mode.equals("verifyMode")) {
            FingerprintDialogFragment.newInstance(formData, mode).show(this.getSupportFragmentManager(), "showFingerprintPopupForVerify");
        } else if (ApiClient.getInstance().getBiometricAuthStatus().equals("loginInfoNotPersisted") && mode.equals("acquireMode")) {
            FingerprintDialogFragment.newInstance(formData, mode).show(this.getSupportFragmentManager(), "showFingerprintPopupForAcquire");
        }
    }

    /**
     * Stores the request under a new code even when the permission is already held. Returns true
     * when it is already granted, so the caller can run the action now, and false when the system
     * dialog was requested. For example, the first call stores code 1001.
     */
    public boolean requestPermission(String permission, UiElement element, JsonData action) {
        this.requestCode = this.requestCode + 1;
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(permission);
        objects.add(element);
        objects.add(action);
        this.pendingPermissionRequests.put(this.requestCode, objects);
        // When not granted, the action runs later only if the user grants
        // it.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, this.requestCode);
            return false;
        }
        return true;
    }

    /**
     * Request code 2002 is matched in onActivityResult, which reads the Barcode extra.
     */
    public void openBarcodeScanner() {
        try {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            this.startActivityForResult(intent, 2002);
        }
        catch (UnusedSignalT e2) {
        }
    }

    /**
     * Starts card.io with request code 2001: expiry is scanned but not required, no CVV, postal
     * code or name is asked for, manual entry is suppressed and the guide is drawn in red.
     */
    public void openCardScanner() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra("io.card.payment.scanExpiry", true);
        scanIntent.putExtra("io.card.payment.requireExpiry", false);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.restrictPostalCodeToNumericOnly", false);
        scanIntent.putExtra("io.card.payment.requireCardholderName", false);
        scanIntent.putExtra("io.card.payment.suppressManual", true);
        scanIntent.putExtra("io.card.payment.useCardIOLogo", true);
        scanIntent.putExtra("io.card.payment.guideColor", Color.RED);
        this.startActivityForResult(scanIntent, 2001);
    }

    /**
     * Keeps the name in the field and writes {"currentPage": {"value": name}} into
     * Internal_SessionData, keeping any other keys already there.
     */
    public void setCurrentPage(String name) {
        this.currentPage = name;
        JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
        if (sessionData == null || sessionData.isEmpty()) {
            sessionData = new JsonData();
        }
        JsonData pageValue = new JsonData();
        pageValue.putString("value", this.currentPage);
        sessionData.putChild("currentPage", pageValue);
        DataStore.getInstance().store("Internal_SessionData", sessionData, "no");
    }

    public void clearSelectedCursor(UiElement element, View view) {
        // Walks up from the view to the nearest root looking for a selected cursor tag
        do {
            String tag = (String)view.getTag(R.id.selected_cursor_tag);
            if (!TextUtils.isEmpty(tag)) {
                IndexedPathTracker.getInstance().storeEntry(tag);
                return;
            }
            if (view.getParent() == null) {
                return;
            }
            view = (View)view.getParent();
        } while (view.getId() != R.id.ccmd_page_root && view.getId() != R.id.ccmd_custom_popup_root && view.getId() != R.id.ccmd_session_popup_root);
    }

    /**
     * Login rules for a page: loggedOutRequired shows it only without credentials,
     * loggedOutAllowed shows it in both states, and otherwise credentials are needed. For example,
     * a login page with loggedOutRequired is refused once the user is signed in.
     */
    public boolean shouldShow(UiElement element) {
        try {
            if (element.loggedOutRequired) {
                return !UiHelper.hasCredentials();
            }
            if (element.loggedOutAllowed) {
                return true;
            }
            return UiHelper.hasCredentials();
        }
        catch (UnusedSignalT unusedSignalT) {
            return false;
        }
    }

    /**
     * With suppressError nothing is shown. A response builds its message with the stored
     * AppApiErrorSuppressionData; null shows the fixed "Error" / "system Error" popup.
     */
    public void showApiError(ApiResponse apiResponse, boolean suppressError) {
        if (!suppressError) {
            try {
                if (apiResponse != null) {
                    this.showSystemPopup(apiResponse.buildErrorMessage(DataStore.getInstance().getData("AppApiErrorSuppressionData")));
                } else {
                    JSONObject json = new JSONObject();
                    json.put("title", "Error");
                    json.put("message", "system Error");
                    this.showSystemPopup(new JsonData(json));
                }
            }
            catch (JSONException e2) {
                Logger.error(TAG, new StringBuilder().append("JSONException - showErrorSystemPopup : ").append(e2.getMessage()).toString());
            }
        }
    }

    /**
     * The 250 ms delay lets quick loads finish before the spinner appears; hideProgress cancels
     * the post.
     */
    public void showProgressDelayed() {
        try {
            this.getMainHandler().postDelayed(this.progressRunnable, 250L);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Fixed popup for a missing required field; a JSONException leaves it unshown.
     */
    public void showRequiredFieldError() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", "Error");
            json.put("message", "Required Field Missing.");
            this.showSystemPopup(new JsonData(json));
        }
        catch (JSONException jSONException) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Card scans are taken whenever the result intent has a scanResult; resultCode is not
        // checked on this path.
        if (requestCode == 2001) {
            if (intent != null && intent.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = (CreditCard)intent.getParcelableExtra("io.card.payment.scanResult");
                // The card number goes to the CardNumberInput component of the current page;
                // expiry month and year go to the views tagged for them, only when the expiry is
                // valid. For example, month 7 is written as "7".
                UiElement page = ContentManager.getInstance().getPage(this.currentPage, null, this);
                UiElement fieldElement = page.findComponent("CardNumberInput", null);
                if (fieldElement instanceof InputFieldComponent) {
                    ((InputFieldComponent)fieldElement).setText(scanResult.cardNumber);
                }
                TextView expMonth = (TextView)this.findViewByTag("ExpirationMonthInput");
                TextView expYear = (TextView)this.findViewByTag("ExpirationYearInput");
                if (scanResult.isExpiryValid() && expMonth != null && expYear != null) {
                    expMonth.setText(String.valueOf(scanResult.expiryMonth));
                    expYear.setText(String.valueOf(scanResult.expiryYear));
                }
            }
        } else if (requestCode == 2002 && resultCode == CommonStatusCodes.SUCCESS) {
            if (intent != null) {
                Barcode barcode = (Barcode)intent.getParcelableExtra("Barcode");
                UiElement page = ContentManager.getInstance().getPage(this.currentPage, null, this);
                // While a custom popup is visible, the popup's page is used instead of the current
                // page, since the scan was started from it.
                if (!TextUtils.isEmpty(this.pendingPage) && this.customPopupRoot.getVisibility() == View.VISIBLE) {
                    page = ContentManager.getInstance().getPage(this.pendingPage, null, this);
                }
                // The barcode's display value is written to the CardNumberInput component as well.
                UiElement fieldElement = page.findComponent("CardNumberInput", null);
                if (fieldElement instanceof InputFieldComponent) {
                    ((InputFieldComponent)fieldElement).setText(barcode.displayValue);
                }
                Logger.debug(TAG, new StringBuilder().append("Barcode read: ").append(barcode.displayValue).toString());
            } else {
                Logger.error(TAG, "No barcode captured, intent data is null");
            }
        }
    }

    /**
     * System back goes through onBackNavigation with null data, so no web view history is checked.
     */
    @Override
    public void onBackPressed() {
        try {
            this.onBackNavigation(null);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // onPause writes an empty string to this preference, so after any pause a later creation
        // redirects to SplashActivity and finishes, unless the value has been set back to
        // SplashActivity in between. The early return leaves the views unbound.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("CcmdActivityStartFrom", "SplashActivity").equals("SplashActivity")) {
            this.startActivity(new Intent(this, SplashActivity.class));
            this.finish();
            return;
        }
        // FLAG_SECURE: keeps the screen out of screenshots and recents
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(R.layout.activity_ccmdactivity);
        this.pageRoot = (FrameLayout)this.findViewById(R.id.ccmd_page_root);
        this.customPopupRoot = (FrameLayout)this.findViewById(R.id.ccmd_custom_popup_root);
        this.debugErrorPopup = (LinearLayout)this.findViewById(R.id.debug_error_popup);
        this.sessionPopupRoot = (FrameLayout)this.findViewById(R.id.ccmd_session_popup_root);
        // Both popup roots start hidden; only the page root is shown at first.
        this.customPopupRoot.setVisibility(View.GONE);
        this.sessionPopupRoot.setVisibility(View.GONE);
        this.progressContainer = this.findViewById(R.id.base_progress_container);
        this.progressInner = this.findViewById(R.id.base_progress_inner);
        this.progressOuter = this.findViewById(R.id.base_progress_outer);
        // For push launches the intent's data URI is resolved and copied into ccmdDeepLinkUri, so
        // the next step reads push and regular deep links the same way.
        if (this.getIntent().hasExtra("launchFrom") && this.getIntent().getStringExtra("launchFrom").equalsIgnoreCase("PushNotification")) {
            Uri inputUri = this.getIntent().getData();
            if (inputUri != null && !TextUtils.isEmpty(inputUri.toString())) {
                inputUri = PushLinkHelper.Companion.resolveUri(inputUri, this);
                this.getIntent().putExtra("ccmdDeepLinkUri", inputUri);
            }
        }
        if (this.getIntent().hasExtra("ccmdDeepLinkUri")) {
            this.deepLinkUri = (Uri)this.getIntent().getParcelableExtra("ccmdDeepLinkUri");
        } else {
            this.deepLinkUri = null;
            // Without a deep link, stored DeepLinkData is cleared.
            DataStore.getInstance().store("DeepLinkData", null, "no");
        }
        // Debug source selection: LOCAL fetches from the local repo, CONTENT_REPO from the default
        // remote, any other value from that URL only in a debuggable build (otherwise the default
        // remote), and an empty value loads stored data or fetches remotely.
        if (this.getIntent().hasExtra("debugJsonSourceURL")) {
            String jsonSourceUrl = this.getIntent().getStringExtra("debugJsonSourceURL");
            if (!TextUtils.isEmpty(jsonSourceUrl)) {
                if ("LOCAL".equalsIgnoreCase(jsonSourceUrl)) {
                    this.showProgressDelayed();
                    ContentRepoServiceKotlin.Companion.enqueue(this, "RepoTypeLocal", "", new JsonData("{}"));
                } else if ("CONTENT_REPO".equalsIgnoreCase(jsonSourceUrl)) {
                    this.showProgressDelayed();
                    ContentRepoServiceKotlin.Companion.enqueue(this, "RepoTypeRemote", "", new JsonData("{}"));
                } else {
                    this.showProgressDelayed();
                    boolean debuggable = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    ContentRepoServiceKotlin.Companion.enqueue(this, "RepoTypeRemote", debuggable ? jsonSourceUrl : "", new JsonData("{}"));
                }
            } else if (DataStore.getInstance().getProjectData(null) != null && !DataStore.getInstance().getProjectData(null).isEmpty()) {
                this.loadContent();
            } else {
                this.showProgressDelayed();
                ContentRepoServiceKotlin.Companion.enqueue(this, "RepoTypeRemote", "", new JsonData("{}"));
            }
        } else if (DataStore.getInstance().getData("ContentRepoData") != null && !DataStore.getInstance().getProjectData(null).isEmpty()) {
            this.loadContent();
        } else {
            this.showProgressDelayed();
            ContentRepoServiceKotlin.Companion.enqueue(this, "RepoTypeRemote", "", new JsonData("{}"));
        }
        // The API client and member requests are handed this activity after content loading has
        // been started.
        ApiClient.getInstance().setActivity(this);
        MemberRequests.getInstance().init(this);
        Logger.info("PageFragment", "CcmdActivity onCreate");
    }

    /**
     * The static instance is cleared only if it still points here, so a newer instance created
     * before this one is destroyed is kept. Data events and the session cache are cleared too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        DataEvents.Companion.get().clear();
        CacheManager.Companion.getInstance().evictCache("session");
        Logger.info("PageFragment", "CcmdActivity onDestroy");
    }

    /**
     * setIntent makes later getIntent calls, such as getNotificationSyncAction, read the new
     * extras; content is not reloaded here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            this.setIntent(intent);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Form values of the current page are saved to StrippedFormData in secure storage for onResume
     * to put back. The start-from preference is cleared with a synchronous commit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JsonData strippedFormData = this.collectElementData(this.currentElement, new JsonData());
        DataStore.getInstance().store("StrippedFormData", strippedFormData, "secure");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("CcmdActivityStartFrom", "");
        editor.commit();
        Logger.info("PageFragment", "CcmdActivity onPause");
    }

    /**
     * Registered permission modules see the result first; only if none claims the code is the
     * stored request looked up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AtomicBoolean handled = new AtomicBoolean(false);
        ModuleRegistry.Companion.getPermissionModules().forEach(module -> this.handlePermissionResult(requestCode, permissions, grantResults, handled, module));
        if (!handled.get() && this.pendingPermissionRequests.containsKey(requestCode)) {
            String permission = (String)this.pendingPermissionRequests.get(requestCode).get(0);
            UiElement element = (UiElement)this.pendingPermissionRequests.get(requestCode).get(1);
            JsonData action = (JsonData)this.pendingPermissionRequests.get(requestCode).get(2);
            // The action runs only when the first returned permission matches the stored one and
            // its result is PERMISSION_GRANTED. The entry is not removed afterwards.
            if (action != null && !TextUtils.isEmpty(permission) && grantResults.length > 0 && permissions[0].equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (element != null) {
                    // With an element, the action runs with the element's state JSON; without one
                    // it runs with null input.
                    new ActionHandler(element, action, this, null).execute(element.toStateJson());
                } else {
                    new ActionHandler(null, action, this, null).execute(null);
                }
            }
        }
    }

    /**
     * Restores the form values saved in onPause into the current page element; with no element or
     * no saved data nothing is written.
     */
    @Override
    protected void onResume() {
        super.onResume();
        JsonData strippedFormData = DataStore.getInstance().getData("StrippedFormData");
        this.applyDataToElement(this.currentElement, strippedFormData);
        PushLinkHelper.Companion.resume(this);
        AppRegistrar.register(this.getApplicationContext());
        ModuleRegistry.Companion.getPermissionModules().forEach(module -> this.resumePermissionModule(module));
        DataStore.getInstance().updateOptimizationLevel();
        Logger.info("PageFragment", "CcmdActivity onResume");
    }

    /**
     * Saving state goes through a wrapper with its own catch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        }
        catch (UnusedSignalT unusedSignalT) {
        }
    }

    /**
     * Modules are started before the three receivers are registered; onStop unregisters the same
     * three.
     */
    @Override
    public void onStart() {
        super.onStart();
        ModuleRegistry.Companion.getPermissionModules().forEach(module -> this.startPermissionModule(module));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.apiResponseReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dataChangedReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.fetchFinishedReceiver, new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));
        Logger.info("PageFragment", "CcmdActivity onStart");
    }

    /**
     * Pending permission requests are forgotten on stop, so a result arriving after that only
     * reaches the modules.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.pendingPermissionRequests.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.apiResponseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fetchFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dataChangedReceiver);
        JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
        if (sessionData != null && !sessionData.isEmpty()) {
            // isLocationPromptShown is removed from the session data on each stop, so the flag
            // lasts only while the activity stays started.
            sessionData.remove("isLocationPromptShown");
            DataStore.getInstance().saveData("Internal_SessionData", sessionData);
        }
        Logger.info("PageFragment", "CcmdActivity onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers the optimisation update and WindowsFocusEvent.
        if (hasFocus) {
            DataStore.getInstance().updateOptimizationLevel();
            EventManager.executeEvent("WindowsFocusEvent");
        }
    }

    /**
     * Asked only when the status is loginInfoNotPersisted. Yes starts the acquire flow with null
     * form data, which startFingerprintFlow accepts for that status; No clears the temporary login
     * form data from secure storage.
     */
    public void showFingerprintPrompt() {
        if (ApiClient.getInstance().getBiometricAuthStatus().equals("loginInfoNotPersisted")) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivityContext());
            adb.setTitle("Fingerprint Login");
            adb.setMessage("Do you want to Login using fingerprint going forward?");
            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        CcmdActivity.this.startFingerprintFlow(null, "acquireMode");
                    }
                    catch (UnusedSignalT unusedSignalT) {
                    }
                }
            });
            adb.setNegativeButton("No", new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        DataStore.getInstance().store("Internal_Login_FormData_TEMP", null, "secure");
                    }
                    catch (UnusedSignalT unusedSignalT) {
                    }
                }
            });
            adb.create().show();
        }
    }

    /**
     * Empties the page stack; logoutAndGoTo calls this before navigating so back cannot return to
     * pages from the old session.
     */
    public boolean clearPageStack() {
        try {
            this.pageStack.clear();
            return true;
        }
        catch (UnusedSignalT unusedSignalT) {
            return false;
        }
    }

    /**
     * A GOTO dismisses the popups of the page it leaves before the navigation is posted.
     */
    public void prepareNavigation() {
        this.dismissPopups();
    }

    /**
     * Runs before a popup is closed, so the keyboard of a popup field does not stay open.
     */
    public void prepareForPopupClose() {
        this.hideKeyboard();
    }

    /**
     * A popup that could not build its page removed itself: its root is hidden again.
     */
    public void onPopupRemoved() {
        this.pendingPage = "";
        this.popupOpen = false;
        this.customPopupRoot.setVisibility(View.GONE);
    }

    /**
     * The action to run when the user comes back to the app; null clears it.
     */
    public void setPendingAction(JsonData action) {
        this.pendingAction = action;
    }

    /**
     * Called after a login or signup request has been sent; the form is done, so the keyboard is
     * closed.
     */
    public void sendResult(JsonData result) {
        this.hideKeyboard();
    }

    /**
     * OPENAPPREVIEW: asks for a review of the app in its store.
     */
    public boolean requestAppReview(JsonData data) {
        return RateAppManager.getInstance().rateApp();
    }

    /**
     * A config fetch answered with an error code: the error popup is shown (the generic one for
     * null).
     */
    public void handleConfigError(ApiResponse response) {
        this.showApiError(response, false);
    }

    /**
     * Removes both popup fragments if present and clears their names; a call with no popups only
     * clears the names and hides the custom popup root. That hiding is posted to the UI thread, so
     * the root may still be visible right after this returns.
     */
    public void dismissPopups() {
        this.pendingPage = "";
        if (this.customPopup != null) {
            FragmentTransaction ft2 = this.getSupportFragmentManager().beginTransaction();
            ft2.remove(this.customPopup);
            ft2.commitAllowingStateLoss();
            this.customPopup = null;
        }
        this.popupTarget = "";
        if (this.sessionPopup != null) {
            FragmentTransaction ft2 = this.getSupportFragmentManager().beginTransaction();
            ft2.remove(this.sessionPopup);
            ft2.commitAllowingStateLoss();
            this.sessionPopup = null;
        }
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                try {
                    CcmdActivity.this.customPopupRoot.setVisibility(View.GONE);
                }
                catch (UnusedSignalT unusedSignalT) {
                }
            }
        });
    }
}
