package com.dalvifen.dictbox;

import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the device does before and at the app's start that Robolectric does not: WorkManager's
 * start-up provider, then the launcher intent.
 */
public final class AppHost {
    private AppHost() {
    }

    public static void startWorkManager() {
        Context context = RuntimeEnvironment.getApplication();
        // The device names the app's process after its package; WorkManager schedules only there.
        context.getApplicationInfo().processName = context.getPackageName();
        Configuration configuration = new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /**
     * Robolectric gives each test a new Application but keeps the app's singletons, which on a
     * device die with the process: drop them so they load again from this test's files.
     */
    public static void freshProcess() {
        try {
            // AppCompat's list of live activities, which a new process starts without.
            java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Class<?> type : new Class<?>[] {WordListManager.class, SoundManager.class, SpeechPlayer.class,
                WebLookupService.class, FirebaseSyncManager.class, TranslationModelManager.class,
                com.dalvifen.dictbox.reminder.BackupManager.class, com.dalvifen.dictbox.reminder.NotificationListenerHelper.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    public static ActivityController<MainActivity> launch() {
        startWorkManager();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
