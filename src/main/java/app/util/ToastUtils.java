/*
 * Posts short toasts to the UI thread of the given Activity. The debug variant also requires
 * FileLogger to be enabled. A null or non-Activity context does nothing.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.log.FileLogger;

public class ToastUtils {

    public static void showDebugToast(final Context context, final String message) {
        // runOnUiThread lets callers on background threads request a toast.
        if(context != null && context instanceof Activity && FileLogger.isEnabled()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } catch (Throwable throwable) {
                        // Failures while showing the toast are logged rather than thrown back to
                        // the UI thread.
                        FileLogger.logErrorThrowable("Could not show toast for " + message, throwable);
                    }
                }
            });
        }
    }

    public static void showToast(final Context context, final String message) {
        // The same as showDebugToast, but without the logging switch.
        if(context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } catch (Throwable throwable) {
                        FileLogger.logErrorThrowable("Could not show toast for " + message, throwable);
                    }
                }
            });
        }
    }
}
