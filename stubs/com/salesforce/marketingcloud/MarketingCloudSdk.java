// Stand-in for Salesforce Marketing Cloud's MarketingCloudSdk (the push module of marketingcloudsdk 8.x): ready once
// the SFMCSdk stand-in is configured; its inbox keeps messages, its registration keeps the contact key and
// attributes, and nothing is sent anywhere.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketingCloudSdk implements PushModuleInterface {
    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final InboxMessageManager inboxMessageManager = new InboxMessageManager();
    private final AnalyticsManager analyticsManager = new AnalyticsManager();
    private final RegistrationManager registrationManager = new RegistrationManager();

    private MarketingCloudSdk() {
    }

    /** Made ready by the SFMCSdk stand-in; listeners that asked before are answered now. */
    public static void init(Context context, MarketingCloudConfig config) {
        List<WhenReadyListener> listeners;
        synchronized (MarketingCloudSdk.class) {
            if (instance == null) {
                instance = new MarketingCloudSdk();
            }
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (WhenReadyListener listener : listeners) {
            listener.ready(instance);
        }
    }

    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(listener);
                return;
            }
        }
        listener.ready(sdk);
    }

    public InboxMessageManager getInboxMessageManager() {
        return inboxMessageManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public JSONObject getSdkState() {
        try {
            JSONObject registration = new JSONObject();
            registration.put("contactKey", registrationManager.getContactKey());
            JSONObject attributes = new JSONObject();
            for (Map.Entry<String, String> entry : registrationManager.getAttributes().entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }
            registration.put("attributes", attributes);
            JSONObject state = new JSONObject();
            state.put("RegistrationManager", new JSONObject().put("current_registration", registration));
            state.put("NotificationManager", new JSONObject().put("channelId", NotificationManager.DEFAULT_CHANNEL_ID));
            state.put("PushMessageManager", new JSONObject().put("pushEnabled", false));
            state.put("InboxMessageManager", new JSONObject().put("messageCount", inboxMessageManager.getMessages().size()));
            return state;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
