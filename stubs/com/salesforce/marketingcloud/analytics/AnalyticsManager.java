// Stand-in for Salesforce Marketing Cloud's AnalyticsManager: tracks nothing.
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

public class AnalyticsManager {
    public void trackInboxOpenEvent(InboxMessage message) {
    }
}
