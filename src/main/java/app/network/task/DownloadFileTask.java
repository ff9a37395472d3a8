/*
 * Downloads one URL into a file in a cache folder and reports progress, success or an error code
 * to a ProgressListener. doInBackground skips the base request flow and calls downloadFile. That
 * method returns the absolute file path on success, or the string "fileDownloadFailed" with the
 * error field set to an ErrorCode string. onPostExecute chooses onSuccess or onFailure by
 * comparing with that string and deletes any partial file on failure, and onCancelled routes into
 * it too. The error, filePath and progressCounter fields are written on the worker thread and read
 * afterwards on the main thread.
 */
package app.network.task;

import android.content.Context;

import app.ad.ErrorCode;
import app.log.FileLogger;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DownloadFileTask extends AsyncRequestTask<String> {
    public final String url;
    /**
     * Holds the ErrorCode string of the failure. It stays empty on success and is the value passed
     * to onFailure.
     */
    public String error = "";
    public final String destDirectory;
    public final String fileName;
    public final ProgressListener resultDelegate;
    /**
     * Set once the destination path is built. On failure onPostExecute deletes the file at this
     * path, and while it is still empty no file is touched.
     */
    public String filePath = "";

    /**
     * Counts down once per chunk and publishes only when it equals 20. That is the first chunk and
     * then every 20th one after it.
     */
    public int progressCounter = 20;

    /**
     * Because this set lives on the task, it spans every recursive downloadFile call of one
     * download.
     */
    private final Set<String> visitedUrls = new HashSet<>();

    public DownloadFileTask(Context context, String url, String fileName, String destDirectory,
                            ProgressListener resultDelegate) {
        super(context);
        this.url = url;
        this.fileName = fileName;
        this.destDirectory = destDirectory;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        return "";
    }

    @Override
    public void onProgressUpdate(Double... values) {
        final double progressValue = values[0];
        if (resultDelegate != null)
            resultDelegate.onProgress(progressValue);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    /**
     * Because parseResponse and HttpUtils.request are bypassed here, the value from downloadFile
     * reaches onPostExecute unchanged.
     */
    @Override
    public String doInBackground(Void... params) {
        return downloadFile(url);
    }

    /**
     * Connects, follows redirects by recursion, requires HTTP 200, reuses or replaces an existing
     * file, then streams the body in 4096-byte reads. Every return other than the file path is the
     * failure string, with error set first.
     */
    public final String downloadFile(String url) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        OutputStream fos = null;

        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.connect();

            // Redirects are followed by hand with the first Location header, recursing with the
            // new URL; a redirect back to a URL already visited ends the download as failed.
            if (HttpUtils.isRedirect(httpURLConnection.getResponseCode())) {
                List<String> redirect = httpURLConnection.getHeaderFields().get("Location");
                FileLogger.logInfo("Test Redirect header : " + redirect);

                final String url1 = redirect.get(0);
                // Example: A redirects to B and B back to A. The call for A adds A and then B, and
                // recurses. The call for B adds B again (already present, ignored), then fails to
                // add A, so it stops with ERROR_SERVER instead of looping.
                visitedUrls.add(url);
                if (!visitedUrls.add(url1)) {
                    FileLogger.logError("redirect loop while downloading file: " + this.url);
                    error = ErrorCode.ERROR_SERVER.toString();
                    return "fileDownloadFailed";
                }
                return downloadFile(url1);
            }

            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                FileLogger.logError("failed to download file: " + this.url
                        + ", response code is: " + httpURLConnection.getResponseCode()
                        + ", message: " + httpURLConnection.getResponseMessage());
                error = ErrorCode.ERROR_SERVER.toString();
                return "fileDownloadFailed";
            }

            // This is -1 when the server sends no length. Such a length never matches an existing
            // file, so the file is fetched again, and progress is never published.
            int fileLength = httpURLConnection.getContentLength();

            inputStream = httpURLConnection.getInputStream();

            filePath = CacheUtils.getFolderPath(context, destDirectory) + "/" + fileName;

            File file = new File(filePath);
            // An existing file whose size equals Content-Length is taken as complete and returned
            // without reading the body. A file of any other size is deleted and downloaded again.
            if (file.exists()) {
                if (file.length() == fileLength) {
                    FileLogger.logDebug("already downloaded: " + file.getAbsolutePath());
                    return file.getAbsolutePath();
                } else if (!file.delete())
                    FileLogger.logDebug("failed to delete file!");
            }

            // createNewFile returns false when the file is still there, for example after the
            // delete above failed, so the download ends with ERROR_CREATE_FILE.
            if (!file.createNewFile()) {
                FileLogger.logDebug("failed to create file to download!");
                error = ErrorCode.ERROR_CREATE_FILE.toString();
                return "fileDownloadFailed";
            }

            fos = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                // Checked before each write, so a cancelled download leaves a partial file that
                // onPostExecute deletes when called from onCancelled.
                if (isCancelled()) {
                    inputStream.close();
                    FileLogger.logDebug("download cancelled!");
                    error = ErrorCode.ERROR_DOWNLOAD_CANCELLED.toString();
                    return "fileDownloadFailed";
                }
                total += count;
                if (fileLength > 0) {
                    // Example: with Content-Length 1,000,000 and every read filling the buffer,
                    // the 21st chunk gives 86016 / 1000000 ≈ 0.086. The counter is back at 20 by
                    // then, so that value is published.
                    double progressValue = (double) total / fileLength;
                    // progress is published once every 20 chunks
                    if (progressCounter == 20)
                        publishProgress(progressValue);
                    if (--progressCounter == 0)
                        progressCounter = 20;
                }
                fos.write(data, 0, count);
            }

            FileLogger.logDebug("downloaded: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (MalformedURLException e) {
            FileLogger.logErrorThrowable("MalformedURLException : failed to download file: " + this.url, e);
            error = ErrorCode.ERROR_INVALID_URL.toString();
            return "fileDownloadFailed";
        } catch (FileNotFoundException e) {
            error = ErrorCode.ERROR_DOWNLOAD_INVALID_FILE.toString();
            FileLogger.logErrorThrowable("FileNotFoundException : failed to download file: " + this.url, e);
            return "fileDownloadFailed";
        } catch (IOException e) {
            error = ErrorCode.ERROR_CONNECTION.toString();
            FileLogger.logErrorThrowable("IOException: failed to download file: " + this.url, e);
            return "fileDownloadFailed";
        } catch (Exception e) {
            error = ErrorCode.ERROR_UNKNOWN.toString();
            FileLogger.logErrorThrowable("failed to download file: " + this.url, e);
            return "fileDownloadFailed";
        } finally {
            // The connection is disconnected even when closing a stream throws.
            try {
                if (fos != null)
                    fos.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                // close failures are ignored
            }
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
    }


    @Override
    public void onCancelled(String result) {
        super.onCancelled(result);
        // A null result can reach here when cancellation happens before doInBackground produced a
        // value. It is then reported as a cancelled download.
        if (result == null) {
            error = ErrorCode.ERROR_DOWNLOAD_CANCELLED.toString();
            result = "fileDownloadFailed";
        }
        // Passing the result through onPostExecute gives a cancellation the same file cleanup and
        // listener notification as any other failure.
        onPostExecute(result);
    }

    @Override
    public void onPostExecute(String result) {
        FileLogger.logDebug("file: " + url + ("fileDownloadFailed".equals(result) ? " failed to download!" : " successfully downloaded!"));
        // This check comes before the cleanup below, so without a delegate the file at filePath is
        // not deleted on failure.
        if (resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for DownloadFileTask not present, cannot notify result!");
            return;
        }

        if ("fileDownloadFailed".equals(result)) {
            try {
                if (CommonUtils.isValidString(filePath)) {
                    File targetFile = new File(filePath);
                    if (targetFile.exists()) {
                        if (!targetFile.delete())
                            FileLogger.logDebug("failed to delete file!");
                    }
                }
            } catch (Throwable throwable) {
                FileLogger.logErrorThrowable("failed to delete file !", throwable);
            }
            resultDelegate.onFailure(error);
            return;
        }

        resultDelegate.onSuccess(result);
    }


    /**
     * onProgress receives the bytes read so far divided by Content-Length. It is called on the
     * main thread through onProgressUpdate.
     */
    public interface ProgressListener extends ResultCallback2<String, String> {
        void onProgress(double progress);
    }
}
