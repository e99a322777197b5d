/*
 * Turns an incoming deep link into one Sync command whose syncActions list runs in order through
 * an ActionHandler. handleDeepLink can add a Goto to the requested page, a Goto to the link's
 * page, that page's DEEPLINK actions and the caller's extra action. Query parameters go to
 * DataStore under DeepLinkData. A link whose page is not shown while no tokens are stored is
 * persisted so that handleDeferredDeepLink can replay it.
 */
package app.api;

import android.net.Uri;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import app.action.ActionDispatcher;
import app.auth.AuthCache;
import app.data.ContentManager;
import app.data.DataStore;
import app.data.JsonData;
import app.util.Logger;
import app.util.ResponseCache;

import java.util.List;
import java.util.Set;

/**
 * Class to handle Deeplinking
 */
public class DeepLinkHandler {

    private  DeepLinkHandler(){

    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class InstanceHolder{
        public final static DeepLinkHandler  INSTANCE = new DeepLinkHandler();
    }

    public static DeepLinkHandler getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Handle Deep Links.
     * @param ccmdActivity {@link CcmdActivity}
     * @param pageName Destination page
     * @param deeplink Deep link to open, may be null
     * @param params Extra action appended to the sync actions, may be null
     */

    public void handleDeepLink(CcmdActivity ccmdActivity, String pageName, Uri deeplink, JsonData params){
        String target="";
        // Actions run in the order appended: the page Goto, then the link Goto, then the DEEPLINK
        // actions, then params.
        JsonData startUp = new JsonData("{\"cmd\": \"Sync\",\n" +
                "  \"syncActions\": []\n" +
                "}");


        if(!TextUtils.isEmpty(pageName)){
            JsonData gotoPage = new JsonData("{\"cmd\": \"Goto\"}");
            gotoPage.putString("target", pageName);
            startUp.appendToDataList("syncActions", gotoPage);
        }
        UiElement newPage = null;
        // A link with a null or empty path adds nothing beyond the optional page Goto and params.
        if ((deeplink != null) && (!TextUtils.isEmpty(deeplink.getPath()))) {
            storeDeepLinkParams(deeplink);
            target = deeplink.getPath();
            // Every slash is removed, not only the leading one, so the path "/offers/summer"
            // becomes the target "offerssummer".
            target = target.replace("/", "");
            JsonData data = new JsonData("{\"cmd\": \"OpenDeepLink\"}");
            data.putString("target", deeplink.toString());
            newPage = ContentManager.getInstance().getPage(target,
                    data, ccmdActivity);


            if (newPage != null) {
                if (ccmdActivity.shouldShow(newPage)) {
                    // Skip the extra Goto when the deep link target is already the requested page
                    if(!target.equalsIgnoreCase(pageName)){
                        JsonData gotoTarget = new JsonData("{\"cmd\": \"Goto\"}");
                        gotoTarget.putString("target", target);
                        startUp.appendToDataList("syncActions", gotoTarget);
                    }

                } else {
                    // A link is deferred only when its page is found but not shown and
                    // hasCredentials is false; if tokens are present, the link adds no actions.
                    if (!hasCredentials()) {
                        // Keep the deep link so it can be handled later
                        JsonData deeplinkStore = new JsonData();
                        deeplinkStore.putString("deepLinkUri", deeplink.toString());
                        DataStore.getInstance().store("Internal_DeferredDeepLinkData", deeplinkStore,
                                "persist");
                    }

                }
            }
        }

        // This repeats the shouldShow check, so DEEPLINK actions are added only for a page that
        // was allowed above.
        if (newPage != null && ccmdActivity.shouldShow(newPage)) {
            List<ActionHandler> dpActions = ActionDispatcher
                    .buildActions(newPage, "DEEPLINK",
                            ccmdActivity, null);
            if (dpActions!= null && !dpActions.isEmpty()) {
                for(ActionHandler ah:dpActions){
                    startUp.appendToDataList("syncActions", ah.getActionData());
                }
            }
        }

        if(params != null){
            startUp.appendToDataList("syncActions", params);
        }

        Logger.e("SFMC", "DeepLinkActionsData = " + startUp.toString());

        ActionHandler actionHandler = new ActionHandler(null,
                startUp, ccmdActivity, null);

        // The GOTOINPROGRESS flag is written before execute, so it is already set while the sync
        // actions run.
        ResponseCache.Companion.getInstance().put("GOTOINPROGRESS", "success");
        actionHandler.execute(null);



    }

    /**
     * Handle the deferred deep link stored earlier and clear it.
     * Deep links opened while no credentials are stored are deferred to this point.
     */
    public void handleDeferredDeepLink(CcmdActivity ccmdActivity, String sourcePage, String status,String errorMessage) {
        DataStore dataStore= DataStore.getInstance();
        JsonData deferredDeepLinkQueueData = dataStore.getData("Internal_DeferredDeepLinkData");
        Uri deeplink = Uri.parse(deferredDeepLinkQueueData.getStringOrEmpty("deepLinkUri"));
        // The entry is cleared before handleDeepLink runs, so if the link is deferred again, that
        // call writes a fresh entry that is not wiped afterwards.
        DataStore.getInstance().store("Internal_DeferredDeepLinkData",null, "persist");
        // sourcePage becomes pageName, so its Goto runs before the replayed link's Goto.
        handleDeepLink(ccmdActivity, sourcePage, deeplink, null);

    }


    /**
     * Copies each query parameter into DeepLinkData, and Uri.getQueryParameter keeps the first
     * value of a repeated name; for example, ?id=7&src=mail stores id 7, src mail and DeepLink set
     * to the full URI.
     */
    private void storeDeepLinkParams(Uri uri){
        try {

            // Get set of all query parameters.
            JsonData deepLinkData = new JsonData("{}");
            Set<String> parameterNames = uri.getQueryParameterNames();
            for (String parameterName : parameterNames) {
                deepLinkData.putString(parameterName, uri.getQueryParameter(parameterName));

            }
            if (!parameterNames.isEmpty()){
                deepLinkData.putString("DeepLink", uri.toString());
                DataStore.getInstance().store("DeepLinkData" , deepLinkData, "no");
            }else{
                // With no query parameters the entry is cleared, so parameters from an earlier
                // link do not linger.
                DataStore.getInstance().store("DeepLinkData" ,null, "no");
            }


        } catch (ItemsUnavailableException e) {
            //Do nothing.
        }
    }

    /**
     * True only when both the access token and the CORS token are non-null and non-empty.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(AuthCache.getInstance().getAccessToken()) && !TextUtils.isEmpty(AuthCache.getInstance().getCorsToken());
    }


}
