// Stand-in for the OneSignal push SDK's notification payload: plain data. Not the real library.
package com.onesignal;

public class OSNotificationPayload {

    public String body;
    public String rawPayload;
}
