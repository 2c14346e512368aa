// Stand-in for the OneSignal push SDK's opened-notification result: plain data. Not the real library.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification = new OSNotification();
}
