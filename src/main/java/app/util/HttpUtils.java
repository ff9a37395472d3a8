/*
 * Sends HTTP requests with HttpURLConnection and turns the outcome into a NetworkEventStatus or an
 * SdkException carrying an ErrorCode string. request picks fetch for GET, which appends the
 * parameters to the URL, and post for every other method, which sends them as the body. Both check
 * connectivity first, take their timeouts from AppPreferences, accept only codes 200 to 206 and
 * read the body through readStream, which undoes gzip when fetch detects it. The remaining helpers
 * encode query values, classify status codes and check URL schemes.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.webkit.URLUtil;

import app.ad.ErrorCode;
import app.log.FileLogger;
import app.network.task.HttpMethod;
import app.network.task.NetworkEventStatus;
import b.a.e.m.AppPreferences;
import app.exception.SdkException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 *
 * Utility class to perform networks operations
 * @see NetworkEventStatus
 * @see HttpMethod
 *
 */
public class HttpUtils {

    /**
     * Perform HTTP GET operation from HTTP/S connection which returns string message,
     * returns the data as NetworkEventStatus object
     * @param httpUrl - HTTP URL
     */
    public static NetworkEventStatus fetch(final String httpUrl, final Context context) throws SdkException {
        // Starts the redirect count at zero; each 301 or 302 that is followed adds one.
        return fetch(httpUrl, context, 0);
    }

    // Hops are counted so a redirect cycle ends after 20, the platform's own follow limit.
    public static NetworkEventStatus fetch(final String httpUrl, final Context context, final int redirects) throws SdkException {

        // A null or empty URL fails before any connection is opened, and the message carries the
        // URL as given.
        if(!ValidationUtils.isNonEmpty(httpUrl)) {
            throw new SdkException("Invalid request URL ! " + httpUrl);
        }

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        String response = null;
        boolean success;

        try {

            // Without a network the else branch throws ERROR_NO_CONNECTION, so no connection is
            // attempted.
            if(DeviceInfo.isNetworkConnected(context)) {

                final URL url = new URL(httpUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Both timeouts use the same preference value, in milliseconds.
                urlConnection.setReadTimeout(AppPreferences.getInstance(context).getHttpTimeout()); // milliseconds
                urlConnection.setConnectTimeout(AppPreferences.getInstance(context).getHttpTimeout()); // milliseconds
                urlConnection.setRequestMethod(HttpMethod.GET.getValue());
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Optional Property
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");

                // normally, 3xx is redirect
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setDoInput(true);

                // All request properties must be set before connect. Because gzip is requested
                // above, the body may arrive compressed, so the Content-Encoding check further
                // down picks the reader.
                urlConnection.connect();

                // With instance redirects enabled, getResponseCode only returns 301 or 302 when
                // the connection did not follow the redirect itself, for example on a change
                // between http and https.
                int responseCode = urlConnection.getResponseCode();

                if(isRedirect(responseCode)) {

                    // Only the first Location value is used. The recursive call opens a fresh
                    // connection, and this one is disconnected in finally after that call returns.
                    List<String> headers = urlConnection.getHeaderFields().get("Location");
                    FileLogger.logInfo("Test Redirect header : " + headers);
                    if (redirects >= 20) {
                        // ProtocolException is an IOException, so the catch below turns it into
                        // ERROR_CONNECTION.
                        throw new java.net.ProtocolException("Too many redirects");
                    }
                    return fetch(headers.get(0), context, redirects + 1);
                }

                // Only 200 to 206 count, so a 304 or 307 response ends in ERROR_SERVER.
                success = isSuccessCode(responseCode);

                if(!success) {
                    FileLogger.logError("Response Code : " + responseCode);
                    throw new SdkException(ErrorCode.ERROR_SERVER.toString());
                }

                // Reaching this point means success is true.
                inputStream = urlConnection.getInputStream();

                // Name : Content-Encoding, Value : gzip
                if(isGzipEncoded(urlConnection)) {
                    response = readStream(inputStream, true);
                } else {
                    response = readStream(inputStream, false);
                }

            }  else {
                throw new SdkException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }
        } catch (MalformedURLException e) {
            // MalformedURLException and EOFException are both IOException subtypes, so their
            // clauses must come before the IOException clause to keep their own error codes.
            FileLogger.logThrowable(e);
            throw new SdkException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch(EOFException eofException) {
            FileLogger.logErrorThrowable("EOF Exception !", eofException);
            throw new SdkException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException e) {
            FileLogger.logErrorThrowable("IOException !", e);
            throw new SdkException(ErrorCode.ERROR_CONNECTION.toString());
        } catch(Exception e) {
            FileLogger.logErrorThrowable("HTTP Request Failed !", e);
            // An SdkException from the try block, such as ERROR_SERVER, is rethrown unchanged so
            // its code survives; any other exception becomes ERROR_UNKNOWN.
            if(e instanceof SdkException) {
                throw e;
            } else {
                throw new SdkException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        } finally {
            // inputStream stays null when the failure comes before the body is read. Errors from
            // this close are only logged, so they do not replace the result or the pending
            // exception.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    FileLogger.logThrowable(e);
                }
            }

            if( urlConnection != null) {
                // Runs on both success and failure, including after a redirect recursion.
                urlConnection.disconnect();
            }
        }

        return new NetworkEventStatus(response, success);
    }

    /**
     * Performs HTTP/S POST/PUT operation with {@link HttpMethod} to a HTTPS connection with POST/PUT data
     * Returns string message response.
     * @param httpsUrl - URL
     * @param postData - POST/PUT data
     * @return NetworkEventStatus
     */
    public static NetworkEventStatus post(final String httpsUrl, final String postData, final HttpMethod type,
                                          final Context context) throws SdkException {

        if(!ValidationUtils.isNonEmpty(httpsUrl)) {
            throw new SdkException("Invalid request URL ! " + httpsUrl);
        }

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        String response = null;
        boolean success;

        try {

            if(DeviceInfo.isNetworkConnected(context)) {

                final URL url = new URL(httpsUrl);

                // The fixed streaming length set next must be set before connecting and must equal
                // the bytes written below. Both sides use getBytes() in the default charset, so
                // with UTF-8 the body "a=é" counts as 4 bytes, not 3 characters. A null postData
                // throws a NullPointerException there, which ends as ERROR_UNKNOWN.
                urlConnection = (HttpURLConnection) url.openConnection();

                // Set Length
                urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);

                urlConnection.setReadTimeout(AppPreferences.getInstance(context).getHttpTimeout()); // milliseconds
                urlConnection.setConnectTimeout(AppPreferences.getInstance(context).getHttpTimeout()); // milliseconds
                urlConnection.setRequestMethod(type.getValue());
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // On API levels above 13, asks the server to close the connection after this
                // exchange.
                if (Build.VERSION.SDK_INT > 13) {
                    urlConnection.setRequestProperty("Connection", "close");
                }

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and reads the reply.
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                outputStream.write(postData.getBytes());
                outputStream.flush();
                outputStream.close();

                int responseCode = urlConnection.getResponseCode();

                success = isSuccessCode(responseCode);

                if(!success) {
                    FileLogger.logError("Response Code : " + responseCode);
                    throw new SdkException(ErrorCode.ERROR_SERVER.toString());
                }

                inputStream = urlConnection.getInputStream();

                // The reply is read as plain text, with no Content-Encoding check.
                response = readStream(inputStream, false);
            } else {
                throw new SdkException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }
        } catch (MalformedURLException e) {
            // Failures map to the same ErrorCode values as in fetch.
            FileLogger.logThrowable(e);
            throw new SdkException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch(EOFException eofException) {
            FileLogger.logErrorThrowable("EOF Exception !", eofException);
            throw new SdkException(ErrorCode.ERROR_CONNECTION.toString());
        } catch(IOException e) {
            FileLogger.logThrowable(e);
            throw new SdkException(ErrorCode.ERROR_CONNECTION.toString());
        } catch(Exception e) {
            FileLogger.logErrorThrowable("HTTP Request Failed !", e);
            if(e instanceof SdkException) {
                throw e;
            } else {
                throw new SdkException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    FileLogger.logThrowable(e);
                }
            }

            if( urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return new NetworkEventStatus(response, success);
    }

    /**
     * Reads the response content from InputStream and returns the as String type
     * @param inputStream - InputStream
     * @param isZipped - Gives boolean based whether input stream is compressed or not.
     *                 If compressed, decompression is applied.
     * @return response
     */
    public static String readStream(InputStream inputStream, boolean isZipped) throws IOException {

        // Each line is appended with "\n" and the result is trimmed, so "a\r\nb\n" becomes "a\nb",
        // and an empty body gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        BufferedReader r;

        if(isZipped) {
            // InputStreamReader without a charset decodes using the platform default.
            r = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
        } else {
            r = new BufferedReader(new InputStreamReader(inputStream));
        }

        while ((line = r.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }

        // Closing the reader also closes the gzip wrapper and inputStream.
        r.close();

        return stringBuilder.toString().trim();
    }

    /**
     * Appends paramName verbatim, then the trimmed, UTF-8 form-encoded value, so the caller
     * supplies the separators: "&q=" with " a b " adds "&q=a+b". Values rejected by
     * CommonUtils.isValidString are sent as empty, giving "&q=". Any Throwable is logged and not
     * rethrown.
     */
    public static void appendParam(StringBuilder sbCallUrl, String paramName,
                                   String rawParamValue) {
        try {
            // invalid values are sent as an empty parameter
            if (!CommonUtils
                    .isValidString(rawParamValue)) {
                rawParamValue = "";
            }

            sbCallUrl.append(paramName).append(
                    URLEncoder.encode(rawParamValue.trim(), "UTF-8"));

        } catch (Throwable t) {
            FileLogger.logErrorThrowable(
                    "Could not add " + paramName + " to request with value "
                            + rawParamValue, t);
        }
    }

    /**
     * Determines whether the networks operation is redirected to other
     * @param responseCode - HttpURLConnection.response code
     * @return boolean
     */
    public static boolean isRedirect(final int responseCode) {
        // Only 301 and 302 count; 303, 307 and 308 return false.
        return (responseCode == 301 || responseCode == 302);
    }

    /**
     * Validates the HTTP Url
     * @return boolean
     */
    public static boolean isHttpUrl(String url) {

        // Null and empty strings return false before URLUtil is consulted; otherwise only the http
        // and https schemes pass.
        if (url == null || url.length() == 0) {
            return false;
        }

        return (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /**
     * Searches for "Content-Encoding" and checks if value equals to "gzip",
     * If response is zipped returns true else false
     */
    public static boolean isGzipEncoded(HttpURLConnection urlConnection) {

        // The second check scans every Content-Encoding value in the header map and returns true
        // only when one of them equals "gzip" exactly.
        if ("gzip".equals(urlConnection.getContentEncoding())) {
            return true;
        } if(urlConnection.getHeaderFields().get("Content-Encoding") != null) {
            return urlConnection.getHeaderFields().get("Content-Encoding").contains("gzip");
        } else {
            FileLogger.logDebug("UnCompressed stream");
            return false;
        }
    }

    /**
     * Returns "" for values rejected by CommonUtils.isValidString or when encoding throws.
     * Otherwise it trims and UTF-8 form-encodes the value, so "a&b " becomes "a%26b".
     */
    public static String urlEncode(String urlParam) {

        String encodedParam = "";

        // Encode the string using the specified encoding
        try {
            if (CommonUtils.isValidString(urlParam)) {
                encodedParam = URLEncoder.encode(urlParam.trim(), "UTF-8");
            }
        } catch (Throwable t) {
            FileLogger.logErrorThrowable("Could not encode " + urlParam, t);
        }

        return encodedParam;
    }

    /**
     * Perform the HTTP operation such as POST, GET,DELETE etc.,
     * @param url - target url
     * @param params - Data send to target, for GET operation it will be appended to URL
     * @param type - HTTP Operation type
     */
    public static String request(String url, String params, HttpMethod type, Context context) throws SdkException {

        NetworkEventStatus eventstatus = null;

        if(type == HttpMethod.GET) {
            eventstatus = HttpUtils.fetch(url + params, context);
        } else {
            eventstatus = HttpUtils.post(url, params, type, context);
        }

        // Returns the eventName field of the status. Failures never reach this line, because fetch
        // and post throw SdkException instead.
        return eventstatus.eventName;
    }

    /**
     * Only the range 200 to 206 is accepted; 207 and every 3xx code return false.
     */
    public static boolean isSuccessCode(final int responseCode) {
        return responseCode == 200 || responseCode == 201 || responseCode == 202 || responseCode == 203 || responseCode == 204 ||
                responseCode == 205 || responseCode == 206;
    }
}
