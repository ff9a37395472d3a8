package com.dalvifen.dictbox.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.DictionaryPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSearchLoader {

    /** The image search's address; a setting, so that another host can answer the searches. */
    public static String searchBaseUrl = "https://www.google.com";

    WebView webView;
    String searchUrl = "https://www.google.com";
    String scriptPath = "js/gimages.js";
    String scriptCache;
    String query = "";
    /**
     * Acts as a once-per-load marker: empty means the script has not yet been run for the current
     * search page, and loadQuery clears it before each new load.
     */
    HashMap<String, Integer> processedFlags = new HashMap<String, Integer>();
    WebImageSearchListener callback;
    DictionaryPlugin.ResultListener resultListener;
    Context context;
    /**
     * With 1 the first URL goes to setPicture; any other value sends the whole list to
     * searchWords. The value is also written into the script as MAX_COUNT.
     */
    int maxCount = 1;

    public void setResultListener(DictionaryPlugin.ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setCallback(WebImageSearchListener callback) {
        this.callback = callback;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public ImageSearchLoader(Context context) {
        this.context = context;
        searchUrl = searchBaseUrl;
        scriptPath = "js/gimages.js";
    }

    private void loadQuery(final String query) {
        try {
            // The WebView and its client are built on the first search only and reused by later
            // ones.
            if (webView == null) {
                webView = new WebView(this.context);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                String ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36";
                webSettings.setUserAgentString(ua);
                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // onPageFinished also fires for about:blank and for any further pages. The
                        // prefix check and the empty marker limit the script to one run per search
                        // page, and about:blank never matches.
                        if (url.startsWith(searchUrl) == true && processedFlags.isEmpty()) {
                            processedFlags.put("processed", 1);

                            String javaScript;
                            String signature = "javascript:(";
                            String execSignature = ")()";
                            String jsCodeCopy;

                            javaScript = readScript();
                            // With maxCount 5, each MAX_COUNT becomes "5", and the wrapping turns
                            // the script into a function expression that is called at once.
                            jsCodeCopy = javaScript.replace("MAX_COUNT", maxCount + "");
                            jsCodeCopy = signature + jsCodeCopy + execSignature;

                            webView.loadUrl(jsCodeCopy);
                        }
                    }

                    // A main-frame failure reports a null picture once: through the old overload
                    // below API 23 and through the new one from API 23 on.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if (callback != null && request.isForMainFrame()) {
                            callback.setPicture(ImageSearchLoader.this.query, null, resultListener);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("dbevent://onLoaded")) {
                            // The rest after the prefix is the URL-encoded JSON result. Returning
                            // true keeps the WebView from trying to open the dbevent URL.
                            String payload = url.replace("dbevent://onLoaded&", "");
                            parseResults(payload, true);

                            return true;
                        } else if (url.contains("dbevent://onDivContentChange")) {
                            String payload = url.replace("dbevent://onDivContentChange&", "");
                            parseResults(payload, false);
                            return true;
                        }

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (callback != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            callback.setPicture(ImageSearchLoader.this.query, null, resultListener);
                        }
                    }
                });
            }

            String requestUrl;

            requestUrl = buildSearchUrl(query);
            if (callback != null) {
                // Tells the listener a new search is starting before the previous page is stopped
                // and the new one requested.
                callback.reset2();
            }
            // The previous load is halted and the view blanked before the marker is cleared.
            // Without clearing, the new search page would never get the script. Any exception
            // here, for example from encoding, is swallowed with no callback.
            webView.stopLoading();
            if (Build.VERSION.SDK_INT < 18) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
            this.processedFlags.clear();
            webView.loadUrl(requestUrl);
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (webView != null) {
            webView.stopLoading();
            if (Build.VERSION.SDK_INT < 18) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    public void search(String query) {
        // Every callback reports this field, so results are labelled with the most recent query
        // given to search.
        this.query = query;
        loadQuery(query);
    }

    String readScript() {
        // The empty string is cached before reading, so a failed read is not retried and keeps
        // whatever lines were read. Lines are joined without line breaks, so the script must not
        // rely on newlines.
        if (scriptCache == null) {
            scriptCache = "";
            try {
                InputStream is = context.getAssets().open(scriptPath);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);

                String line;
                while ((line = reader.readLine()) != null) {
                    scriptCache = scriptCache + line;
                }
                is.close();
            } catch (Exception e) {
            }
        }
        return scriptCache;
    }

    public String buildSearchUrl(String query) throws UnsupportedEncodingException {
        String requestUrl = searchUrl + "/search?q=%s&tbm=isch&source=lnms&sa=X";

        String url = String.format(requestUrl, URLEncoder.encode(query, "UTF-8"));
        return url;
    }

    public void parseResults(String text, boolean forceCheck) {
        try {
            final List<String> imateUrls = new ArrayList<String>();

            // Uri.decode undoes the URL encoding; the result must be an object whose "items" is an
            // array of strings. If "items" is missing, optJSONArray gives null, the loop throws
            // and the catch reports a null picture.
            JSONObject json = new JSONObject(Uri.decode(text));
            JSONArray objArr = json.optJSONArray("items");

            for (int i = 0; i < objArr.length(); i++) {
                imateUrls.add(objArr.getString(i));
            }

            if (callback != null) {
                // An empty list is reported the same way as a failure, as a null picture.
                if (imateUrls.size() > 0) {
                    if (maxCount == 1) {
                        callback.setPicture(query, imateUrls.get(0), resultListener);
                    } else {
                        callback.searchWords(query, imateUrls, resultListener);
                    }
                } else {
                    callback.setPicture(query, null, resultListener);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.setPicture(query, null, resultListener);
            }

        }
    }

    public interface WebImageSearchListener {
        public void setPicture(String query, String uri, DictionaryPlugin.ResultListener resultListener);

        public void reset2();

        public void searchWords(String query, List<String> imateUrls, DictionaryPlugin.ResultListener resultListener);
    }
}
