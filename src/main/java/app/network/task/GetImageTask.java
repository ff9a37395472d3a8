/*
 * Downloads an image and hands the decoded Bitmap to the callback. doInBackground calls
 * downloadBitmap, which opens its own HttpURLConnection, follows redirects by calling itself on
 * the Location header, and decodes the body. Any error there is logged and yields null.
 * onPostExecute then reports success with the bitmap, or failure with a message naming the image
 * URL.
 */
package app.network.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.ad.ErrorCode;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;
import app.util.DeviceInfo;
import app.util.HttpUtils;
import app.exception.SdkException;

public class GetImageTask extends AsyncRequestTask<Bitmap> {

    public String imageUrl;
    public ImageCallback resultDelegate;

    public GetImageTask(Context context, String imageUrl, ImageCallback resultDelegate) {
        super(context);
        this.imageUrl = imageUrl;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        return "";
    }

    @Override
    public String getUrl() {
        return imageUrl;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Bitmap parseResponse(String response) {
        // Always null; the bitmap comes from downloadBitmap, called in doInBackground.
        return null;
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        return downloadBitmap(imageUrl);
    }


    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for GetImageTask not present, cannot notify result!");
            return;
        }
        if (bitmap != null) {
            resultDelegate.onSuccess(bitmap);
        } else {
            resultDelegate.onFailure("failed to load image: " + imageUrl);
        }
    }


    /**
     * Creates Bitmap from InputStream and returns it
     *
     * @param url - url of image
     * @return - Bitmap created from InputStream
     */
    public final Bitmap downloadBitmap(String url) {
        // Yields null when there is no connection, when the status is neither a redirect nor a
        // success, when the body cannot be decoded, or on any thrown error. The catch takes every
        // Throwable, including the SdkException thrown just below.
        InputStream is = null;
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
            if (!DeviceInfo.isNetworkConnected(context)) {
                throw new SdkException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }

            FileLogger.logInfo("start ImageShowTask : " +url);

            URL newUrl = new URL(url);
            connection = (HttpURLConnection) (newUrl.openConnection());
            // The read and connect timeouts both use the single HTTP timeout stored in
            // preferences.
            connection.setReadTimeout(AppPreferences.getSharedInstance(context).getHttpTimeout());
            connection.setConnectTimeout(AppPreferences.getSharedInstance(context).getHttpTimeout());
            connection.setRequestMethod(HttpMethod.GET.getValue());
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);

            connection.connect();
            // A redirect is followed by calling this method again with the first Location value;
            // this hop's connection is still disconnected in finally.
            if (HttpUtils.isRedirect(connection.getResponseCode())) {
                List<String> locations = connection.getHeaderFields().get("Location");
                FileLogger.logInfo("Test Redirect header : " + locations);
                bitmap = downloadBitmap(locations.get(0));
            } else if (HttpUtils.isSuccessCode(connection.getResponseCode())) {
                is = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which onPostExecute reports
                // as failure.
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("ImageShowTask Image load failed", e);
        } finally {
            // A failure while closing is ignored, so it cannot discard a bitmap that was already
            // decoded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Success carries the Bitmap, failure a message naming the URL.
     */
    public interface ImageCallback extends ResultCallback2<Bitmap, String> {
    }
}
