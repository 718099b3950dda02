/*
 * Stand-in for the CleverPush push SDK, which no registry here serves. It only takes the settings
 * that init hands it; no push service runs. A test or the host plays the service by calling the
 * activity's listener methods with a NotificationOpenedResult.
 */
package com.cleverpush;

import android.content.Context;

import com.cleverpush.listener.NotificationOpenedListener;
import com.cleverpush.listener.NotificationReceivedListener;

public class CleverPush {

    private static CleverPush instance;

    private String channelId;

    public static synchronized CleverPush getInstance(Context context) {
        if (instance == null) {
            instance = new CleverPush();
        }
        return instance;
    }

    /**
     * The listeners and autoRegister are ignored here; the real SDK calls the listeners on
     * notification events.
     */
    public void init(String channelId, NotificationReceivedListener receivedListener,
            NotificationOpenedListener openedListener, Object subscribedListener, boolean autoRegister) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
