/*
 * Provides an app-wide static logger. When enabled, each debug, info or error call appends a
 * timestamped, package-tagged entry to a text file named after the SDK's app id and also sends it
 * to Android logcat; tracker messages go unformatted to a second file and not to logcat. Both
 * files are created lazily by the first write, using the AdSdk singleton's context and app id, in
 * the external storage root when mounted and otherwise in the app's private files directory. init
 * must run with enable true before anything is logged. exportLog copies the main file into a
 * folder the user picks, and shareLog hands it to another app.
 */
package app.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.DeviceInfo;
import app.util.FolderPickerDialog;
import app.util.ToastUtils;
import app.util.ValidationUtils;

import app.AdSdk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLogger {
    /**
     * Set by init, or filled from the AdSdk context on the next write while still empty; it is
     * written into every main log entry.
     */
    public static String packageName = "";
    /**
     * Both stay null until the first successful write creates them, and are then reused for every
     * later write; export and share depend on logFile being set.
     */
    public static File logFile, trackerLogFile;

    /**
     * False by default; it gates every log method, but not direct calls to writeLogFile or
     * writeTrackerLog.
     */
    public static boolean enabled;

    public static File getLogFile() {
        return logFile;
    }

    /**
     * Appends the stack trace directly after the message with no separator, and returns the
     * message alone when error is null.
     */
    public static String formatMessage(String message, Throwable error) {
        StringWriter outputWriter = new StringWriter();
        outputWriter.write(message);
        if (error != null) {
            error.printStackTrace(new PrintWriter(outputWriter));
        }
        return outputWriter.toString();
    }

    /**
     * Passing false makes canAccessLog also require mounted external storage. The chosen folder
     * receives a fixed-name copy, adsdklogs.txt; an existing file of that name is reused. Failures
     * are reported only to logcat, not to the user.
     */
    public static void exportLog(final Activity activity) {
        if (!canAccessLog(activity, false)) {
            ToastUtils.showDebugToast(activity, "Log File Not Present");
            return;
        }
        new FolderPickerDialog(activity, new FolderPickerDialog.FolderSelectListener() {
            @Override
            public void onFolderSelected(String folderPath) {
                Log.d("[ADSDK-LOG][v8.0.0][p1]", folderPath);
                if (CommonUtils.isValidString(folderPath)) {
                    try {
                        File targetFile = new File(folderPath + "/adsdklogs.txt");
                        if (!targetFile.exists() && !targetFile.createNewFile()) {
                            Log.e("[ADSDK-LOG][v8.0.0][p1]", "Could not create target file.. choose a different folder.");
                            return;
                        }
                        // CacheUtils.copyFile returns false on failure, which is only logged.
                        if (!targetFile.exists() || !CacheUtils.copyFile(FileLogger.getLogFile(), targetFile)) {
                            Log.d("[ADSDK-LOG][v8.0.0][p1]", "Failed to copy log file");
                        }

                    } catch (Exception e) {
                        Log.e("[ADSDK-LOG][v8.0.0][p1]", "Could not export log file", e);
                    }
                } else {
                    Log.d("[ADSDK-LOG][v8.0.0][p1]", "Invalid chosen directory");
                }
            }
        }).show2();
    }

    /**
     * Passing true skips the storage-mounted check, so sharing needs only a context and an
     * initialised logFile.
     */
    public static void shareLog(Context context) {
        if (!canAccessLog(context, true)) {
            ToastUtils.showDebugToast(context, "Log File Not Present");
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The stream is a content URI of the app's file provider, readable by the app chosen.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile));
            // Without this flag the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Export Log"));
        } catch (Throwable t) {
            Log.e("[ADSDK-LOG][v8.0.0][p1]", "Could not share log file", t);
        }
    }

    public static void logDebug(String message) {
        if (enabled) {
            FileLogger.writeLogFile(message);
            Log.d("[ADSDK-LOG][v8.0.0][p1]", message);
        }
    }

    /**
     * With the empty message, the file entry holds only the timestamp, package and stack trace.
     */
    public static void logThrowable(Throwable error) {
        logErrorThrowable("", error);
    }

    /**
     * Checks run in order: null context, then storage (only when writeToFile is false), then
     * logFile. Nothing here creates the file, so before the first log write this returns false.
     */
    public static boolean canAccessLog(Context context, boolean writeToFile) {
        if (context == null) {
            Log.d("[ADSDK-LOG][v8.0.0][p1]", "Null context");
            return false;
        }
        if (!writeToFile && !DeviceInfo.isExternalStorageMounted(context)) {
            Log.d("[ADSDK-LOG][v8.0.0][p1]", "Unable To Write To External Storage. No Permission.");
            return false;
        }
        if (logFile == null) {
            Log.e("[ADSDK-LOG][v8.0.0][p1]", "Could not export log as log file is not initialized yet !!");
            return false;
        }
        return true;
    }

    /**
     * Returns a new File without storing it in the static field. With app id "abc" the name is
     * adsdklogs_abc.txt. It returns null when the app id is invalid, no location applies, or
     * createNewFile reports failure. If createNewFile throws, the already-built File is still
     * returned.
     */
    public static File createLogFile(Context context) {
        File logFile = null;
        try {
            String appId = AdSdk.getInstance().getAppId();
            if (CommonUtils.isValidString(appId)) {
                if (DeviceInfo.isExternalStorageMounted(context)) {
                    logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/adsdklogs_" + appId + ".txt");
                } else if (context != null) {
                    logFile = new File(context.getFilesDir().getAbsolutePath() + "/adsdklogs_" + appId + ".txt");
                }
            }
            if (logFile == null)
                return null;
            if (!logFile.exists() && !logFile.createNewFile()) {
                return null;
            }
        } catch (Exception e) {
            Log.e("[ADSDK-LOG][v8.0.0][p1]", e.getMessage(), e);
        }
        return logFile;
    }

    /**
     * Sets enabled even when context is null; packageName then stays as it was until writeLogFile
     * fills it.
     */
    public static void init(Context context, boolean enable) {
        enabled = enable;
        if (context != null) {
            packageName = context.getPackageName();
        }
    }

    public static void logError(String message) {
        if (enabled) {
            FileLogger.writeLogFile(message);
            Log.e("[ADSDK-LOG][v8.0.0][p1]", message);
        }
    }

    /**
     * The file gets the message with the stack trace appended, while logcat receives the message
     * and throwable separately.
     */
    public static void logErrorThrowable(String message, Throwable error) {
        if (enabled) {
            FileLogger.writeLogFile(formatMessage(message, error));
            Log.e("[ADSDK-LOG][v8.0.0][p1]", message, error);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }


    /**
     * Works like createLogFile but uses the adsdkTrackerlogs_ prefix, and logs to logcat when no
     * location applies before returning null.
     */
    public static File createTrackerLogFile(Context context) {
        File trackerLogFile = null;
        try {
            String appid = AdSdk.getInstance().getAppId();
            if (CommonUtils.isValidString(appid)) {
                if (DeviceInfo.isExternalStorageMounted(context)) {
                    trackerLogFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/adsdkTrackerlogs_" + appid + ".txt");
                } else if (context != null) {
                    trackerLogFile = new File(context.getFilesDir().getAbsolutePath() + "/adsdkTrackerlogs_" + appid + ".txt");
                }
            }
            if (trackerLogFile == null)
                Log.e("[ADSDK-LOG][v8.0.0][p1]", "Could not create tracker log file");
            else if (!trackerLogFile.exists() && !trackerLogFile.createNewFile()) {
                return null;
            }
        } catch (Exception e) {
            Log.e("[ADSDK-LOG][v8.0.0][p1]", e.getMessage(), e);
        }
        return trackerLogFile;
    }

    public static void logInfo(String message) {
        if (enabled) {
            FileLogger.writeLogFile(message);
            Log.i("[ADSDK-LOG][v8.0.0][p1]", message);
        }
    }

    /**
     * Tracker messages are written only to their file, never to logcat.
     */
    public static void logTracker(String message) {
        if (enabled)
            writeTrackerLog(message);
    }

    /**
     * Each entry is written as "<millis> <package> <message>" followed by two line breaks, so
     * entries are separated by a blank line. Any exception drops the message silently.
     */
    public static void writeLogFile(String message) {
        BufferedWriter bufferedWriter = null;
        try {
            // When the AdSdk context is null, a logFile that was never set stays null and the
            // message is lost. Creation is retried on each write until it succeeds.
            if (AdSdk.getInstance().getContext() != null) {
                if (logFile == null) {
                    logFile = FileLogger.createLogFile(AdSdk.getInstance().getContext());
                }
                if (!ValidationUtils.isNonEmpty(packageName))
                    packageName = AdSdk.getInstance().getContext().getPackageName();
            }
            if (logFile != null) {
                // Append mode keeps earlier entries, including those from previous runs.
                FileWriter fileWriter = new FileWriter(logFile, true);
                bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(System.currentTimeMillis() + " " + packageName + " " + message);
                bufferedWriter.newLine();
                bufferedWriter.newLine();
                bufferedWriter.flush();
                bufferedWriter.close();
            }
        } catch (Exception e) {

        } finally {
            // Closes the writer when an exception skipped the close above; closing an already
            // closed BufferedWriter has no effect.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Unlike writeLogFile, it writes the message as is, with no timestamp or package prefix.
     */
    public static void writeTrackerLog(String message) {
        BufferedWriter bufferedWriter = null;
        try {
            // The tracker file is created only when a context is available and no file has been
            // set yet.
            if (AdSdk.getInstance().getContext() != null && trackerLogFile == null) {
                trackerLogFile = FileLogger.createTrackerLogFile(AdSdk.getInstance().getContext());
            }
            if (trackerLogFile != null) {
                FileWriter fileWriter = new FileWriter(trackerLogFile, true);
                bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(message);
                bufferedWriter.newLine();
                bufferedWriter.newLine();
                bufferedWriter.flush();
                bufferedWriter.close();
            }
        } catch (Exception e) {

        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {

                }
            }
        }
    }
}
