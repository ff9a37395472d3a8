package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the events of a session; CustomTabsClient.newSession forwards each one here on the main
 * thread. Every method does nothing until a subclass overrides it.
 */
public class CustomTabsCallback {

    public void onNavigationEvent(int navigationEvent, Bundle extras) {
    }

    public void extraCallback(String callbackName, Bundle args) {
    }

    public void onPostMessage(String message, Bundle extras) {
    }

    public void onMessageChannelReady(Bundle extras) {
    }

    public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
    }
}
