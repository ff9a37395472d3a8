/*
 * Background task that saves a SessionStore to local storage; the request-related overrides return
 * null because no network call is made.
 */
package app.util;

import android.content.Context;

import app.ads.session.SessionStore;
import app.log.FileLogger;
import app.network.task.AsyncRequestTask;
import app.network.task.HttpMethod;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the session with Java serialization to the app-private file "savedTellalinSession",
 * replacing any earlier copy.
 */
public class SessionSaveTask extends AsyncRequestTask<Void> {

    public final SessionStore session;

    public SessionSaveTask(Context context, SessionStore session){
        super(context);
        this.session=session;
    }

    @Override
    public String getParams() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public HttpMethod getMethod() {
        return null;
    }

    @Override
    public Void parseResponse(String resp) {
        return null;
    }

    @Override
    public Void doInBackground(Void... params) {
        ObjectOutputStream oos = null;
        try {
            FileLogger.logDebug("saving session-details...");
            // MODE_PRIVATE truncates any existing file, and the session object graph must be
            // Serializable, or writeObject throws and the failure is only logged.
            FileOutputStream fileOut = context.openFileOutput("savedTellalinSession", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fileOut);
            oos.writeObject(session);
            fileOut.getFD().sync();
        } catch (Throwable t) {
            FileLogger.logErrorThrowable("Error saving session-details! ", t);
        } finally {
            if (oos != null) {
                try {
                    // Closing the object stream also closes the underlying file stream. If opening
                    // failed, oos is null and nothing needs closing.
                    oos.close();
                } catch (Exception e) {
                    FileLogger.logThrowable(e);
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {

    }
}
