/* Stand-in for the CleverPush SDK's listener (see CleverPush.java). */
package com.cleverpush.listener;

import com.cleverpush.NotificationOpenedResult;

public interface NotificationOpenedListener {
    void notificationOpened(NotificationOpenedResult result);
}
