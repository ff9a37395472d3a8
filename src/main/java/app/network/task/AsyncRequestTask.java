/*
 * Runs one HTTP request off the main thread and turns its text response into a typed result.
 * Subclasses supply the URL, query, method and parser, and doInBackground logs the request, calls
 * HttpUtils.request, then hands the body to parseResponse. Any exception is logged and yields a
 * null result, so each subclass's onPostExecute has to treat null as failure. Both start methods
 * post their executeOnExecutor call to the main looper, so a task can be started from any thread.
 */
package app.network.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.exception.SdkException;
import app.log.FileLogger;
import app.util.HttpUtils;

public abstract class AsyncRequestTask<TResult> extends AsyncTask<Void, Double, TResult> {
    public Context context;

    public AsyncRequestTask(Context context) {
        this.context = context;
    }

    @Override
    public TResult doInBackground(Void... params) {
        String TAG = getClass().getSimpleName();
        FileLogger.logDebug("executing " + TAG + "...");
        try {
            String query = getParams();
            String url = getUrl();

            if (getMethod() == HttpMethod.GET)
                FileLogger.logDebug(TAG + " Request url: " + url + query);
            else
                FileLogger.logDebug(TAG + " Request url: " + url + " parameters : " + query);

            String response = HttpUtils.request(url, query, getMethod(), context);

            if (!TAG.startsWith("GetHTMLTask"))
                FileLogger.logDebug(TAG + " response: " + response);

            return parseResponse(response);
        } catch (Exception e) {
            // SdkException messages are logged on their own, while any other exception is logged
            // with its stack trace.
            if (e instanceof SdkException)
                FileLogger.logError("failed to execute " + TAG + "! " + e.getMessage());
            else
                FileLogger.logErrorThrowable("failed to execute " + TAG + "!", e);

            return null;
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Double... values) {

    }

    public abstract TResult parseResponse(String response);

    public abstract String getParams();

    public abstract String getUrl();

    public abstract HttpMethod getMethod();

    /**
     * Each call builds a new SerialTaskExecutor for this one task. executeAsyncSerial instead
     * reuses the single instance from SharedTaskExecutor.getInstance(), so every task started that
     * way shares one executor. An AsyncTask runs only once, so a second start of the same object
     * throws inside the posted runnable.
     */
    public final void executeAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                executeOnExecutor(new SerialTaskExecutor());
            }
        });
    }

    public final void executeAsyncSerial() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                executeOnExecutor(SharedTaskExecutor.getInstance());
            }
        });
    }

}
