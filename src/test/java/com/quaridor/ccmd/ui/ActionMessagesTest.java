/*
 * Checks the inbox commands against the Marketing Cloud SDK. After the config event is fired and
 * the looper idled, two messages are added to the SDK's inbox. GETMESSAGES stores them in
 * MessageData with an unread count, SELECTBINDINGINDEX picks one, READMESSAGE marks it read and
 * DELETEMESSAGE removes it. The last two act on the index the selection set, so the order of the
 * commands matters.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import com.melvero.common.event.EventManager;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

import app.data.DataStore;
import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionMessagesTest {
    @Test
    public void inboxCommandsListReadAndDeleteMarketingCloudMessages() {
        CcmdActivity activity = Actions.start();
        // The SFMC settings come from the AppConfigurationSFMC config page (its fetch runs through hidden names).
        DataStore.getInstance().store("ConfigData", new JsonData("{\"SFMCApplicationId\":\"app-1\"}"), "no");
        EventManager.executeEvent("AppConfigurationSFMCConfigAvailable");
        // Lets work posted by the config event run before the SDK is requested.
        ShadowLooper.idleMainLooper();
        MarketingCloudSdk.requestSdk(sdk -> {
            // m2 is the later message by date, and the asserts find it at index 1, so the stored
            // list keeps m1 first.
            sdk.getInboxMessageManager().addMessage(new InboxMessage("m1", "Welcome", "https://example.com/1", new Date(1000)));
            sdk.getInboxMessageManager().addMessage(new InboxMessage("m2", "Offer", "https://example.com/2", new Date(2000)));
        });

        Actions.run(activity, "{'cmd':'GETMESSAGES'}", new JsonData());
        JsonData inbox = DataStore.getInstance().getData("MessageData");
        assertEquals(2, inbox.getDataList("messages").size());
        // Both new messages count as unread.
        assertEquals("2", inbox.getStringOrEmpty("unReadMessagesCount"));
        assertEquals("Offer", DataStore.getInstance().getValue("MessageData.messages[1].subject"));

        Actions.run(activity, "{'cmd':'SELECTBINDINGINDEX','target':'MessageData.messages','type':'set','value':'1'}", new JsonData());
        Actions.run(activity, "{'cmd':'READMESSAGE'}", new JsonData());
        // messageStatus 1 on the selected message, and the count falling from 2 to 1, show that
        // the read took effect.
        assertEquals("1", DataStore.getInstance().getValue("MessageData.messages[1].messageStatus"));
        assertEquals("1", DataStore.getInstance().getData("MessageData").getStringOrEmpty("unReadMessagesCount"));

        // Deletes the message at index 1, as selected above, which leaves only m1.
        Actions.run(activity, "{'cmd':'DELETEMESSAGE'}", new JsonData());
        inbox = DataStore.getInstance().getData("MessageData");
        assertEquals(1, inbox.getDataList("messages").size());
        assertEquals("m1", DataStore.getInstance().getValue("MessageData.messages[0].messageID"));
    }
}
