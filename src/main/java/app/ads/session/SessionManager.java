/*
 * Keeps ad sessions in a static SessionStore that is saved to the app-private file
 * savedTellalinSession. startSessionManager loads the store, adds a new active session and sets
 * the started flag. addRevenue, updateIgaData and recordEvent start the manager if needed, change
 * the active session and save. sendAllSessions reports each stored session except the active one
 * through separate async tasks, and their success callbacks clear events, empty the iga data or
 * remove the session. clearMatchingEvents takes sessionLock and then eventLock. fetchCategories
 * separately schedules category requests from timestamps in preferences.
 */
package app.ads.session;

import android.content.Context;

import app.AdSdk;
import b.a.e.m.AppPreferences;
import app.sdk.core.filter.FetchCategoryTask;
import app.log.FileLogger;
import app.network.task.AppInstallTask;
import app.network.task.GetCategoryTask;
import app.network.task.SendCategoryTask;
import app.network.task.SendIgaAnalyticsTask;
import app.network.task.SendNetworkTrackerTask;
import app.network.task.SessionTask;
import app.util.DeviceInfo;
import app.util.CacheUtils;
import app.util.SessionSaveTask;
import app.util.ValidationUtils;
import app.exception.SdkException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SessionManager {
    /**
     * Set true only in startSessionManager, under sessionLock and after activeSession exists.
     */
    public static final AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Null until loadSessions reads a store or startSessionManager creates one.
     */
    public static SessionStore sessionStore = null;
    public static final Object sessionLock = new Object();
    public static final Object eventLock = new Object();
    public static AdSession2 activeSession = null;

    public static Object getEventLock() {
        return eventLock;
    }

    /**
     * s_d is the time from creation to end, using last activity when the end time is -1. For
     * example, creation 1000, last activity 61000 and no end give s_d 60000 with s_et -1. If a put
     * fails, the object is returned only partly filled.
     */
    public static JSONObject toJson(AdSession2 adSession) {
        JSONObject json = new JSONObject();

        try {
            long endTime = adSession.getEndTime() != -1L ? adSession.getEndTime() : adSession.getLastActivityTime();
            json.put("s_id", adSession.getId().toString());
            json.put("s_ct", adSession.getCreationTime());
            json.put("s_lt", adSession.getLastActivityTime());
            json.put("s_et", adSession.getEndTime());
            json.put("s_d", endTime - adSession.getCreationTime());
            json.put("s_tvc", adSession.getTotalViewCount());
            json.put("s_pe", adSession.getTotalRevenue());
        } catch (Throwable t) {
            FileLogger.logThrowable(t);
        }

        return json;
    }

    /**
     * Starts AppInstallTask only while preferences say the install tracker has not fired.
     */
    public static void requestPrivacyConsent(Context context) {
        if (!AppPreferences.getSharedInstance(context).isAppInstallTrackerFired()) {
            (new AppInstallTask(context)).executeAsync();
        }

    }

    public static void addRevenue(Context context, float revenue) {
        if (!isStarted()) {
            startSessionManager(context);
        }

        FileLogger.logDebug("updating total revenue by : " + revenue + "...");
        synchronized (eventLock) {
            // The read and write of revenue happen under one lock, so concurrent additions are not
            // lost between them.
            activeSession.setTotalRevenue(activeSession.getTotalRevenue() + revenue);
            activeSession.setLastActivityTime(DeviceInfo.getCurrentTime());
        }
        saveSessions(context);
    }

    public static void removeSession(Context context, AdSession2 adSession) {
        deleteSession(context, adSession);
    }

    public static void updateIgaData(Context context, String igaData) {
        if (!isStarted()) {
            startSessionManager(context);
        }

        FileLogger.logDebug("updating iga data...");
        // Replaces the active session's iga data and refreshes its activity time before saving.
        activeSession.setIgaData(igaData);
        activeSession.setLastActivityTime(DeviceInfo.getCurrentTime());
        saveSessions(context);
    }

    public static void recordEvent(Context context, String networkId, MediationNetworkEvent event) {
        if (!isStarted()) {
            startSessionManager(context);
        }

        try {
            synchronized (eventLock) {
                // A network id such as "7" counts under network 7. A non-numeric id throws, the
                // error is logged, and the store is still saved.
                activeSession.recordEvent(Integer.parseInt(networkId), event);
            }
        } catch (Throwable t) {
            FileLogger.logThrowable(t);
        }

        saveSessions(context);
    }

    public static void clearEvents(Context context, List events) {
        clearMatchingEvents(context, events);
    }

    /**
     * Null until the manager has started.
     */
    public static UUID getActiveSessionId() {
        return activeSession != null ? activeSession.getId() : null;
    }

    public static void loadSessions(Context context) {
        FileLogger.logDebug("reading session-details...");
        ObjectInputStream objectInputStream = null;
        // Cleared first so that a failed read leaves no earlier store, and startSessionManager
        // then makes a new one.
        sessionStore = null;
        // an unreadable saved file is deleted once the stream is closed
        boolean deleteSavedFile = false;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = context.openFileInput("savedTellalinSession");
            objectInputStream = new ObjectInputStream(fileInputStream);
            sessionStore = (SessionStore) objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            FileLogger.logDebug("no existing session found!");
        } catch (ClassNotFoundException e) {
            FileLogger.logDebug("serialization class mismatch ... deleting old file !!");
            deleteSavedFile = true;
        } catch (OptionalDataException e) {
            FileLogger.logDebug("Optional data issue ... deleting old file !!");
            deleteSavedFile = true;
        } catch (StreamCorruptedException e) {
            FileLogger.logDebug("Stream data issue ... deleting old file !!");
            deleteSavedFile = true;
        } catch (Throwable t) {
            // Any other failure also marks the file for deletion.
            FileLogger.logDebug("Exception ... will try again !!");
            deleteSavedFile = true;
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it. The file
                // stream is closed alone only when the object stream was never built, and close
                // errors are ignored.
                if (objectInputStream != null) {
                    objectInputStream.close();
                } else if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
            }

        }

        if (deleteSavedFile) {
            CacheUtils.deleteFile("savedTellalinSession");
        }
    }

    public static void deleteSession(Context context, AdSession2 adSession) {
        synchronized (sessionLock) {
            FileLogger.logDebug("removing session with id: " + adSession.getId());
            // Needs a loaded store. Removal matches by identity, because AdSession2 defines no
            // equals.
            sessionStore.getSessions().remove(adSession);
            saveSessions(context);
        }

    }

    public static void clearMatchingEvents(Context context, List<EventCounter> list) {
        try {
            synchronized (sessionLock) {
                if (sessionStore != null && list != null) {
                    synchronized (eventLock) {
                        for (AdSession2 adSession : sessionStore.getSessions()) {
                            // List equality compares the counters one by one, and EventCounter
                            // defines no equals, so this matches the session whose live list was
                            // sent. The store is saved after each session is cleared.
                            if (list.equals(adSession.getEvents())) {
                                adSession.clearEvents();
                                saveSessions(context);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            FileLogger.logThrowable(t);
        }

    }

    public static void saveSessions(Context context) {
        // Each call starts a new task with the whole current store, which is null if none has been
        // loaded or created.
        new SessionSaveTask(context, sessionStore).execute();
    }

    public static void sendAllSessions(Context context) {
        FileLogger.logDebug("sending session data...");
        synchronized (sessionLock) {
            if (sessionStore != null && sessionStore.getSessions() != null && sessionStore.getSessions().size() != 0) {
                FileLogger.logDebug("total sessions to send: " + sessionStore.getSessions().size());

                // A failure for one session is logged, and the loop goes on to the next.
                for (AdSession2 session : sessionStore.getSessions()) {
                    try {
                        sendSession(context, session);
                    } catch (Throwable t) {
                        FileLogger.logThrowable(t);
                    }
                }

            } else {
                FileLogger.logDebug("session data not found");
            }
        }
    }

    public static void sendSession(final Context context, final AdSession2 adSession) throws SdkException {
        // The active session is only logged and never sent, so it stays in the store.
        if (adSession == activeSession) {
            ((FileLogger) null).logError("Active Session");
        } else {
            try {
                synchronized (eventLock) {
                    // Captures the session's live list, so that clearEvents on success matches
                    // this same session.
                    final List events = adSession.getEvents();
                    (new SendNetworkTrackerTask(context, events, new SendNetworkTrackerTask.NetworkTrackerCallback() {
                        @Override
                        public void onSuccess(Void response) {
                            try {
                                SessionManager.clearEvents(context, events);
                            } catch (Throwable t) {
                                ((FileLogger) null).logThrowable(t);
                            }

                        }

                        @Override
                        public void onFailure(String error) {
                            ((FileLogger) null).logInfo(error);
                        }
                    })).executeAsync();
                }
            } catch (Throwable t) {
                ((FileLogger) null).logThrowable(t);
            }

            // Iga data is sent only when non-empty, with the duration computed as in toJson. On
            // success the session's iga data is emptied.
            if (((ValidationUtils) null).isNonEmpty(adSession.getIgaData())) {
                long endTime = adSession.getEndTime() != -1L ? adSession.getEndTime() : adSession.getLastActivityTime();
                final long sessionDuration = endTime - adSession.getCreationTime();
                (new SendIgaAnalyticsTask(context, adSession.getIgaData(), sessionDuration, new SendIgaAnalyticsTask.IgaAnalyticsCallback() {
                    @Override
                    public void onSuccess(Void response) {
                        try {
                            adSession.setIgaData("");
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        ((FileLogger) null).logInfo(error);
                    }
                })).executeAsync();
            }

            (new SessionTask(context, toJson(adSession), new SessionTask.ResultDelegate() {
                @Override
                public void onSuccess(Void response) {
                    // The session leaves the store only after its summary succeeds. On failure it
                    // stays and is sent again by a later sendAllSessions.
                    SessionManager.removeSession(context, adSession);
                }

                @Override
                public void onFailure(String error) {
                    ((FileLogger) null).logInfo(error);
                }
            })).executeAsync();
        }

    }

    /**
     * Reads the flag without taking sessionLock.
     */
    public static boolean isStarted() {
        return starting.get();
    }

    public static void fetchCategories(final Context context) {
        try {
            // A GDPR restriction skips both category requests.
            if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) {
                FileLogger.logDebug("User data access restricted. Will not start category fetch!");
                return;
            }

            // Seconds since the last category get. For example, 7200000 ms ago gives 7200, which
            // is above an interval of 3600 and starts the request. An interval of 0 or less turns
            // this request off.
            long catInterval = (System.currentTimeMillis() - AppPreferences.getSharedInstance(context).getLastCategoryFetchedAt()) / 1000L;
            if (AppPreferences.getSharedInstance(context).getCategoryFetchInterval() > 0 && catInterval > AppPreferences.getSharedInstance(context).getCategoryFetchInterval()) {
                (new GetCategoryTask(context, new GetCategoryTask.CategoryCallback() {
                    @Override
                    public void onSuccess(String response) {
                        (new SendCategoryTask(context, response, new SendCategoryTask.SendCategoryCallback() {
                            @Override
                            public void onFailure(String error) {
                                FileLogger.logError(error);
                            }

                            @Override
                            public void onSuccess(Void response) {
                                // The timestamp moves only after the send succeeds, so any failure
                                // lets the next call try again.
                                AppPreferences.getSharedInstance(context).setLastCategoryFetchedAt(System.currentTimeMillis());
                            }
                        })).executeAsync();
                    }

                    @Override
                    public void onFailure(String error) {
                        FileLogger.logError(error);
                    }
                })).executeAsync();
            } else {
                FileLogger.logDebug("category last get at :" + catInterval);
            }

            // Whole days since the last fetch, rounded down. For example, 36 hours gives 1, which
            // meets a refresh rate of 1 day.
            long lastCategoryFetched = (System.currentTimeMillis() - AppPreferences.getSharedInstance(context).getLastCategoryFetched()) / 86400000L;
            if (AppPreferences.getSharedInstance(context).getRefreshRateInDays() > 0 && lastCategoryFetched >= AppPreferences.getSharedInstance(context).getRefreshRateInDays()) {
                (new FetchCategoryTask(context, new FetchCategoryTask.Listener() {
                    @Override
                    public void onSuccess(String response) {
                        AppPreferences.getSharedInstance(context).setLastCategoryFetched(System.currentTimeMillis());
                    }

                    @Override
                    public void onFailure(String error) {
                        FileLogger.logError(error);
                    }
                })).executeAsync();
            } else {
                FileLogger.logDebug("category last get at days:" + lastCategoryFetched);
            }
        } catch (Throwable t) {
            FileLogger.logErrorThrowable("Could not start category fetch", t);
        }

    }

    public static void startSessionManager(Context context) {
        FileLogger.logDebug("starting session manager...");
        // The lock lets only one caller start; others wait until activeSession is set.
        synchronized (sessionLock) {
            if (!starting.get()) {
                loadSessions(context);
                if (sessionStore == null) {
                    FileLogger.logDebug("creating new session details...");
                    sessionStore = new SessionStore();
                }

                FileLogger.logDebug("creating new session data...");
                // Each start adds a new session to the loaded store, so sessions from earlier runs
                // stay until they are sent and removed.
                activeSession = sessionStore.newSession();
                starting.set(true);
                // Saves at once so the new session is written to the file.
                saveSessions(context);
            }
        }
    }
}
