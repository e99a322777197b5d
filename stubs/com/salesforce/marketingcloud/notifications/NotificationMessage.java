// Stand-in for Salesforce Marketing Cloud's NotificationMessage: a push message (only its URL is read).
package com.salesforce.marketingcloud.notifications;

public class NotificationMessage {
    private final String url;

    public NotificationMessage(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
