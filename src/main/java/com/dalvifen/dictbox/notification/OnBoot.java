package com.dalvifen.dictbox.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.dictbox.service.ServiceFloating;

/**
 * Runs after device boot: restarts the floating service when overlays are allowed, sets the word
 * reminder alarms again (the system drops them at shutdown), then runs any backup that is due.
 */
public class OnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DictBoxApp.getInstance().isOverlayAllowed()) {
            // From API 26 a background service start must go through startForegroundService, and
            // the service then has to call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ServiceFloating.class));
            } else {

                context.startService(new Intent(context, ServiceFloating.class));
            }
        }
        BackupManager.getInstance().scheduleAlarmsAsync();
        DictBoxApp.getInstance().backupIfDue();

    }
}
