/*
 * IntentService whose static starter puts a repository type and a URL into an intent carrying a
 * private action. onHandleIntent runs on the service's worker thread, accepts only that action,
 * and passes both extras to handleActionGenerateDebugUI. That method iterates the DataStore cache
 * entries by uid. The starter also keeps the application context in a static field. The public
 * constants name preference keys, fetch states and repository types that the methods shown here do
 * not read.
 */
package com.quaridor.ccmd.data.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.data.DataStore;
import app.data.JsonData;

import java.util.Iterator;
import java.util.Map;

public class DebugUIGeneratorService extends IntentService
{
    /**
     * This action is private, so only startActionFetchContent builds intents that onHandleIntent
     * will act on.
     */
    private static final String ACTION_GENERATE_DEBUG_UI = "com.quaridor.ccmd.data.action.GENERATE_DEBUG_UI";

    public static final String BROADCAST_ACTION_FINISHED_DEBUG_UI = "com.quaridor.ccmd.data.action.FINISHED_DEBUG_UI";

    private static final String EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL";
    private static final String EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE";

    public static final String PREF_PROJECT_MODIFICATION_DATE = "projectModificationDate";
    public static final String PREF_FETCH_PROJECT_DATA_STATUS = "FetchProjectDataStatus";
    public static final String PREF_PROJECT_DATA_CHANGED = "projectDataChanged";

    public static final String FETCH_IN_PROGRESS = "InProgress";
    public static final String FETCH_COMPLETED = "Completed";
    public static final String PREF_PROJECT_DATA = "projectData";
    public static final String REPO_TYPE_REMOTE = "RepoTypeRemote";
    public static final String REPO_TYPE_LOCAL = "RepoTypeLocal";

    private static String TAG = null;

    static
    {
        try
        {
            TAG = DebugUIGeneratorService.class.getSimpleName();
        }
        catch (LookupFailureException e)
        {

        }
    }

    /**
     * Set by startActionFetchContent to the application context, which lives as long as the
     * process, rather than the caller's context.
     */
    private static Context mContext;

    public DebugUIGeneratorService()
    {
        // IntentService uses this name for its worker thread.
        super("DebugUIGeneratorService");
    }

    /**
     * Starts this service to perform action Fetch Content with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */

    public static void startActionFetchContent(Context context, String repoType, String url)
    {
        // The application context is stored, but the intent is built and the service started with
        // the caller's own context.
        mContext = context.getApplicationContext();
        Intent intent = new Intent(context, DebugUIGeneratorService.class);
        intent.setAction(ACTION_GENERATE_DEBUG_UI);
        intent.putExtra(EXTRA_REPO_TYPE, repoType);
        intent.putExtra(EXTRA_REMOTE_URL, url);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The platform may pass null here, so a null intent and any other action are ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_GENERATE_DEBUG_UI.equals(action))
            {
                final String repoType = intent.getStringExtra(EXTRA_REPO_TYPE);
                final String remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL);
                handleActionGenerateDebugUI(repoType, remoteUrl);
            }
        }
    }

    private void handleActionGenerateDebugUI(String repoType, String remoteUrl)
    {
        // A null cache skips the loop entirely.
        Map<String, JsonData> cache = DataStore.getInstance().getCache();
        if (cache != null)
        {
            for (Map.Entry<String, JsonData> entry : cache.entrySet())
            {
                String uid = entry.getKey();
                JsonData jsonData = entry.getValue();
            }
        }
    }

    /**
     * Looks up the child for every key; returns an empty string when all lookups succeed, or null
     * if one throws LookupFailureException.
     */
    private String generateUIForData(JsonData jsonData)
    {
        try
        {
            Iterator<String> keys = jsonData.getKeys();
            while (keys.hasNext())
            {
                String key = keys.next();
                jsonData.getChild(key);
            }
            return "";
        }
        catch (LookupFailureException e)
        {
            return null;
        }
    }

}
