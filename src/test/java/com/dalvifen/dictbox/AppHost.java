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

    private static appserver.AppServer appServer;
    private static webservices.WebServices webServices;
    private static spellserver.SpellServer spellServer;

    /** Points the app's servers that a test left at their defaults at this machine's stand-ins. */
    public static void useLoopbackServers() {
        try {
            if (System.getProperty("http.proxyHost") == null) {
                // The spelling service's host is typed out in SpellCheckTask: the JVM's proxy
                // setting sends its plain-HTTP requests to the loopback stand-in instead.
                if (spellServer == null) {
                    spellServer = new spellserver.SpellServer();
                }
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(spellServer.port));
            }
            if (Constants.apiBaseUrl.startsWith("https://dictbox-server")) {
                if (appServer == null) {
                    appServer = new appserver.AppServer();
                }
                Constants.apiBaseUrl = appServer.baseUrl;
            }
            if (Constants.wikipediaUrl.contains("wikipedia.org") || Constants.urbanDictionaryUrl.contains("urbandictionary")
                    || Constants.googleTranslateUrl.contains("google.com")) {
                if (webServices == null) {
                    webServices = new webservices.WebServices();
                }
                Constants.urbanDictionaryUrl = webServices.baseUrl;
                Constants.wikipediaUrl = webServices.baseUrl + "/%s";
                Constants.googleTranslateUrl = webServices.baseUrl;
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static ActivityController<MainActivity> launch() {
        useLoopbackServers();
        startWorkManager();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
