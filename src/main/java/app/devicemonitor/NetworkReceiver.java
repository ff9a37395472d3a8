/*
 * Logs every broadcast it receives. For connectivity-change or Wi-Fi state-change actions it calls
 * the listener's onReady. Other actions, or a null listener, lead only to the log line.
 */
package app.devicemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import app.api.MraidListener;
import app.log.FileLogger;

public class NetworkReceiver extends BroadcastReceiver {
    public final MraidListener listener;

    public NetworkReceiver(MraidListener listener) {
        this.listener = listener;
    }

    public void onReceive(Context context, Intent intent) {
        FileLogger.logDebug("Network change");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ||
                WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            if (listener != null) {
                listener.onReady();
            }
        }
    }
}
