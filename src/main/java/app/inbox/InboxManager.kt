package app.inbox

import android.annotation.SuppressLint
import app.data.DataList
import app.data.DataStore
import app.data.JsonData
import app.util.Logger
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.ActionHandler
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.inbox.InboxMessage
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager
import java.util.HashMap

class InboxManager : InboxMessageManager.InboxResponseListener {

    companion object InboxActions {
        @SuppressLint("StaticFieldLeak")
        lateinit var marketingCloudSdk: MarketingCloudSdk

        /**
         * Recounted on each persistMessages pass with messages. It keeps its old value when the
         * inbox is empty.
         */
        var unreadCount: Int = 0

        // Inbox messages shown to the user, keyed by message id
        val messagesById: HashMap<String, InboxMessage> = HashMap()

        fun requestInbox() {
            MarketingCloudSdk.requestSdk { marketingCloudSdk ->
                persistMessages(
                    marketingCloudSdk
                )
            }
        }

        fun requestDelete(action: ActionHandler): JsonData {
            // Reads the id of the selected entry in the stored MessageData, which depends on
            // persistMessages having put that id into messagesById.
            val messageId = ExpressionUtils.resolveTemplate("|~ MessageData.messages[selected].messageID ~|", null)
            MarketingCloudSdk.requestSdk { marketingCloudSdk ->
                deleteMessage(
                    messageId,
                    marketingCloudSdk
                )
            }
            // Fetches the inbox again so MessageData and the unread count pick up the change.
            requestInbox()
            action.finish("success")
            return action.combinedData
        }

        fun refreshInbox(action: ActionHandler): JsonData {
            requestInbox()
            action.finish("success")
            return action.combinedData
        }

        fun requestRead(action: ActionHandler): JsonData {
            val messageId = ExpressionUtils.resolveTemplate("|~ MessageData.messages[selected].messageID ~|", null)
            MarketingCloudSdk.requestSdk { marketingCloudSdk ->
                markMessageRead(
                    messageId,
                    marketingCloudSdk
                )
            }
            requestInbox()
            action.finish("success")
            return action.combinedData
        }

        /**
         * Rebuilds MessageData from the SDK's inbox, skipping deleted messages. Each entry gets
         * messageStatus 1 if read and 0 if unread. The "persist" store replaces the previous
         * snapshot.
         */
        private fun persistMessages(
            boundSdk: MarketingCloudSdk
        ) : Unit {
            marketingCloudSdk = boundSdk
            if (::marketingCloudSdk.isInitialized) {
                val sdkState = marketingCloudSdk.sdkState
                val registration = sdkState
                    .optJSONObject("RegistrationManager")
                    ?.optJSONObject("current_registration")
                Logger.e("SFMC", "Current Registration = " + registration)
                val messages = marketingCloudSdk.inboxMessageManager.messages
                if (messages.isNotEmpty()) {
                    val listMessages = DataList()
                    // Reset before counting so repeated refreshes don't add up. For example, three
                    // non-deleted messages with one read give unReadMessagesCount 2.
                    unreadCount = 0
                    for (message in messages) {
                        if (!message.deleted()) {
                            val messageData = JsonData()
                            messageData.putString("title", message.subject())
                            messageData.putString("subject", message.subject())
                            messageData.putString(
                                "message",
                                message.subject()
                            )
                            messageData.putString(
                                "sentTimestamp",
                                message.sendDateUtc().toString()
                            )
                            if (message.read()) {
                                messageData.putInt("messageStatus", 1)
                            } else {
                                messageData.putInt("messageStatus", 0)
                                unreadCount = unreadCount + 1
                            }
                            messageData.putString(
                                "richMessageURL",
                                message.url()
                            )
                            messageData.putString("messageID", message.id())
                            // Keeps the SDK object so the read and delete paths can look it up by
                            // the messageID shown to the user.
                            messagesById[message.id()] = message
                            listMessages.add(messageData)
                        }
                        Logger.e("SFMC", message.toString());
                    }

                    val messageData = JsonData()
                    messageData.putDataListFrom("messages", listMessages);
                    messageData.putInt("unReadMessagesCount", unreadCount);

                    DataStore.getInstance()
                        .store("MessageData", messageData, "persist");
                } else {
                    Logger.e("SFMC", "No messages.");
                    // An empty inbox still overwrites MessageData, so earlier messages no longer
                    // appear in the store.
                    DataStore.getInstance().store("MessageData", JsonData(), "persist");
                }
            } else {
                Logger.e("SFMC", "MarketingCloudSdk not initialized");
            }
        }

        private fun markMessageRead(s: String, boundSdk: MarketingCloudSdk) {
            marketingCloudSdk = boundSdk
            if (::marketingCloudSdk.isInitialized) {
                var message = messagesById[s]
                // Only an unread message is marked read and logged as an inbox-open event, so
                // opening it again tracks nothing. An id not fetched yet is skipped.
                if (message != null && !message.read()) {
                    marketingCloudSdk.inboxMessageManager.setMessageRead(message)

                    marketingCloudSdk.analyticsManager.trackInboxOpenEvent(message);
                }
            } else {
                Logger.e("SFMC", "Read Message - MarketingCloudSdk not initialized");
            }
            return
        }

        private fun deleteMessage(s: String, boundSdk: MarketingCloudSdk) {
            marketingCloudSdk = boundSdk
            if (::marketingCloudSdk.isInitialized) {
                // An id not fetched yet is skipped.
                messagesById[s]?.let { marketingCloudSdk.inboxMessageManager.deleteMessage(it) }
                // Removed here because persistMessages only adds entries to this map and never
                // clears it.
                messagesById.remove(s)
            } else {
                Logger.e("SFMC", "Delete Message - MarketingCloudSdk not initialized");
            }
            return
        }
    }
}
