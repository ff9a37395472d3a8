/*
 * Restarts the floating service when the app reports that overlays are allowed. On Android O and
 * later it uses startForegroundService, because background apps may not start ordinary services
 * there, and startService on older versions.
 */
package com.dalvifen.dictbox.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.service.ServiceFloating;

public class RestartLiveTranslationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DictBoxApp.getInstance().isOverlayAllowed()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ServiceFloating.class));
            } else {

                context.startService(new Intent(context, ServiceFloating.class));
            }
        }

    }
}
