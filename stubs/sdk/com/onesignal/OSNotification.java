// Stand-in for the OneSignal push SDK's received notification: plain data. Not the real library.
package com.onesignal;

public class OSNotification {

    public boolean isAppInFocus;
    public OSNotificationPayload payload = new OSNotificationPayload();
}
