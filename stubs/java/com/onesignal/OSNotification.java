/* Stand-in for OneSignal's notification (see OneSignal.java): its body text. */
package com.onesignal;

public class OSNotification {

    private final String body;

    public OSNotification(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "OSNotification{body=" + body + "}";
    }

}
