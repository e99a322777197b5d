// Stand-in for Salesforce Marketing Cloud's InboxMessageManager: an inbox kept in memory that lists its messages
// not deleted, marks them read and deletes them.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageManager {
    /** The app registers none; no callback is declared. */
    public interface InboxResponseListener {
    }

    private final List<InboxMessage> messages = new ArrayList<>();

    /** Stand-in only: a message arriving from Marketing Cloud. */
    public synchronized void addMessage(InboxMessage message) {
        messages.add(message);
    }

    public synchronized List<InboxMessage> getMessages() {
        List<InboxMessage> shown = new ArrayList<>();
        for (InboxMessage message : messages) {
            if (!message.deleted) {
                shown.add(message);
            }
        }
        return shown;
    }

    public synchronized void setMessageRead(InboxMessage message) {
        message.read = true;
    }

    public synchronized void deleteMessage(InboxMessage message) {
        message.deleted = true;
    }
}
