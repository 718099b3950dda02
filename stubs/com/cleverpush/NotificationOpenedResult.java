/* Stand-in for the CleverPush SDK's result of a notification (see CleverPush.java). */
package com.cleverpush;

/**
 * Wraps one notification, whose only data is its URL string.
 */
public class NotificationOpenedResult {

    public static class Notification {
        private final String url;

        public Notification(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Notification notification;

    public NotificationOpenedResult(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
