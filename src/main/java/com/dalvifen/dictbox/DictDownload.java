/*
 * doInBackground runs off the main thread: it checks Wi-Fi, saves the zip into the cache folder,
 * and unpacks it into the extra dictionary folder. onProgressUpdate and onPostExecute run on the
 * main thread, updating url, progress and fraction, which the listener reads through the download
 * it is given. The dictionaries are loaded in onPostExecute, only after the unpack has succeeded.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a dictionary pack (a zip of StarDict files), unpacks it into the app's extra
 * dictionaries and loads them; the listener hears the progress in percent and the end.
 */
public class DictDownload extends AsyncTask<String, Integer, Boolean> {

    public interface DictDownloadListener {
        void onDownloadStateChanged(DictDownload download, int progress);

        void onDownloadFinished(DictDownload download, boolean ok);
    }

    public String url;
    public int progress;
    /** Below 1 while the pack is transferring. */
    public float fraction;
    public DictDownloadListener listener;
    public boolean wifiOnly;

    @Override
    protected Boolean doInBackground(String... params) {
        url = params[0];
        // Fails before any network use; the listener still hears the end, with ok false.
        if (wifiOnly && !AppSettings.hasWifiConnection(DictBoxApp.getInstance())) {
            return false;
        }
        // The temporary name comes from the URL's hash, so the same URL always uses the same file.
        File zip = new File(DictBoxApp.getInstance().getCacheDir(), "dictdownload-" + Math.abs(url.hashCode()) + ".zip");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 ends the download as failed.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length, and then no progress is
            // published.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(zip);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // Computed in long so large files don't overflow; e.g. 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            File dir = new File(DictionaryManager.extraDictDirFor(true));
            dir.mkdirs();
            // The unpack result becomes the task's result.
            return new ZipExtractor().unzipFile(zip, dir, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path past the Wi-Fi check, so the zip never stays in the cache.
            zip.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progress = values[0];
        // E.g. 25 percent gives 0.25.
        fraction = progress / 100f;
        if (listener != null) {
            listener.onDownloadStateChanged(this, progress);
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Set to 1 on failure too, so it marks the end, not success.
        fraction = 1;
        if (ok) {
            DictionaryManager.getInstance().loadDirectory(DictionaryManager.extraDictDirFor(true), false, true);
        }
        if (listener != null) {
            listener.onDownloadFinished(this, ok);
        }
    }
}
