// Stand-in for the OneSignal push SDK: keeps handlers and tags in memory, talks to no server,
// and never delivers ids or notifications. Not the real library.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {

        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                appContext = context;
                notificationReceivedHandler = receivedHandler;
                notificationOpenedHandler = openedHandler;
            }
        }
    }

    private static Context appContext;
    private static NotificationReceivedHandler notificationReceivedHandler;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static IdsAvailableHandler idsAvailableHandler;
    private static final JSONObject tags = new JSONObject();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    // There is no push server, so no player id or device token ever becomes available. The
    // handler is kept but never called.
    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        idsAvailableHandler = handler;
    }

    // Tags are merged into an in-memory copy; nothing is sent anywhere.
    public static synchronized void sendTags(JSONObject keyValues) {
        if (keyValues == null)
            return;
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                tags.put(key, keyValues.get(key));
            } catch (JSONException e) {
                // A key read from the object itself is always present.
            }
        }
    }
}
