package com.dalvifen.dictbox.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.idictboxfa.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleTranslator extends TranslatorBase {

    /**
     * Stored by translate on every call, before the API or web path is chosen.
     */
    String lastText = "";
    String lastSourceLang = "";
    String lastTargetLang = "";
    
    /**
     * Receives callbacks from both paths. isJSResult is true for API results and for the script's
     * onLoaded event, and false for onDivContentChange updates.
     */
    public interface TranslateListener {
        public void onError(int mode);
        public void onResult(int mode, String result, boolean isJSResult);
        public void onStart2(int mode);
    }

	Context context;
    WebView webView;
    /**
     * Holds the asset script text, read once by loadScript and reused for every later page load.
     */
    String scriptCache;

    String translateUrl = "https://translate.google.com";

	String scriptPath = "js/observer_google.js";
	/**
	 * Passed to every listener callback and used as the version argument of toGoogleLang;
	 * isApiAvailable allows the API path only while it equals 1.
	 */
	int mode = 1;

    /**
     * When true, a failed API request is retried through the WebView instead of being reported as
     * an error.
     */
    public boolean fallbackToWeb = false;
    public boolean enabled;

    /**
     * Shared progress record, assigned in initStatus and changed by the task, the WebView
     * callbacks and handleJsResult.
     */
    TranslationStatus status;
    TranslateTask task;
    TranslateListener listener;

    /**
     * Repeats the field defaults and creates the status; no WebView exists until the web path is
     * first used.
     */
    public GoogleTranslator(Context _context) {
		type = 2;
		context = _context;

		translateUrl = "https://translate.google.com";
		scriptPath = "js/observer_google.js";
		mode = 1;
        enabled = true;
        initStatus();
	}

    /**
     * Runs one API request; params must be the text, the mapped source code and the mapped target
     * code, in that order.
     */
    public class TranslateTask extends AsyncTask<String, Void, String> {

        String sourceText;
        String sourceLang;
        String targetLang;
        String result = "";

        @Override
        protected String doInBackground(String... params) {
            sourceText = params[0];
            sourceLang = params[1];
            targetLang = params[2];
            String encodedString = "";
            try {
                // If encoding fails, the request is still sent, with an empty query.
                encodedString = URLEncoder.encode(sourceText, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the text is URL-encoded; the language codes are inserted as given.
            String url = Constants.googleTranslateUrl + String.format("/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s",
                    sourceLang, targetLang, encodedString);
            try {

               String html =  AppSettings.postRequest(url, "", true);
                if (html != null && !html.equals("")) {
                    String foundResult = "";
                    // Each element of the sentences array contributes its trans string, joined
                    // with no separator; for example, trans values "Hello " and "world" give
                    // "Hello world".
                    JSONObject jsonObject = new JSONObject(html);
                    JSONArray sentenceArray = jsonObject.optJSONArray("sentences");
                      if (sentenceArray != null && sentenceArray.length() > 0){

                          for (int i = 0; i < sentenceArray.length(); i++){
                              JSONObject object = sentenceArray.optJSONObject(i);
                              if (object != null) {
                                  String value = object.optString("trans");
                                  if (value != null && value.length() > 0) {
                                      foundResult = foundResult + value;
                                  }
                              }
                          }
                          if (foundResult != null)
                            result = foundResult;
                      }

                    // Returns an empty string, not null, when the response has no usable
                    // sentences, so onPostExecute treats that as success. Only an empty or null
                    // response, or an exception, yields null.
                    return result;
                }
            }
            catch (Exception ex) {}
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread; a null result means the request returned nothing or threw.
            status.state = 1;
            if (s != null) {
                status.message = s;
                status.outcome = 1;

                if(listener != null)
                    listener.onResult(mode, s, true);
            }
            else{
                // The fallback leaves the outcome and the listener calls to the WebView path,
                // which calls onStart2 again.
                if (fallbackToWeb) {
                    translateWithWebView(sourceText, sourceLang, targetLang);
                }
                else {
                    status.outcome = 2;
                    status.message = context.getString(R.string.msg_translate_fail);
                    if (listener != null)
                        listener.onError(mode);
                }
            }
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            // Sets state to 2 while the request runs; onPostExecute sets it back to 1.
            status.state = 2;
            if (listener != null) {
                listener.onStart2(mode);
            }
            super.onPreExecute();
        }


    }

    public void setListener(TranslateListener listener) {
        this.listener = listener;
    }

    /**
     * Depends only on mode being 1 and enabled being true.
     */
    public boolean isApiAvailable(String text) {
        if (mode == 1 && this.enabled) {
            return true;
        }
        return false;
    }

    /**
     * For the API path, languages are mapped here with toGoogleLang; the web path maps them inside
     * buildTranslateUrl.
     */
    public void translate(String text, String sourceLang, String targetLang) {
        lastText = text;
        lastSourceLang = sourceLang;
        lastTargetLang = targetLang;

        if (isApiAvailable(text)){
            task = new TranslateTask();
            String googleSourceLang = toGoogleLang(sourceLang, mode);
            String googleTargetLang = toGoogleLang(targetLang, mode);
            // A new task is created for each call because an AsyncTask can execute only once; the
            // task field keeps the latest one.
            AppSettings.executeOnThreadPool(task, new String[]{text, googleSourceLang, googleTargetLang});
        }
        else {
            translateWithWebView(text, sourceLang, targetLang);
        }
    }

    private void translateWithWebView(String text, String sourceLang, String targetLang) {
        Log.d("text", "translateWithWebTranslate");
        try {

            // The WebView is rebuilt on every call while mode is 1 and reused otherwise; an old
            // instance is stopped and destroyed first.
            if (webView == null || mode == 1) {
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                }
                webView = new WebView(context);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // Sends a fixed desktop Firefox user agent string instead of the device default.
                webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
                webView.setWebChromeClient(new WebChromeClient());
                WebViewClient webClient = new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The script is injected, wrapped as an immediately invoked function, only
                        // after a page under translateUrl finishes loading; about:blank and other
                        // pages are skipped.
                        if (url.startsWith(translateUrl)) {
                            webView.loadUrl("javascript:(" + loadScript() + ")()");
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Only main-frame failures are reported; failed subresources do not end
                        // the translation.
                        if (listener != null && request.isForMainFrame()) {
                            status.state = 1;
                            status.message = context.getString(R.string.msg_translate_fail);
                            status.outcome = 2;
                            listener.onError(mode);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The injected script reports results through dbevent:// URLs
                        if (url.contains("dbevent://onLoaded")) {
                            // Strips the event prefix so handleJsResult receives only the HTML
                            // payload; onLoaded marks the result as finished.
                            url = url.replace("dbevent://onLoaded&", "");
                            handleJsResult(url, true);
                            return true;
                        }
                        if (url.contains("dbevent://onDivContentChange")) {
                            // A content-change event carries a partial update, so the result is
                            // reported with finished set to false.
                            url = url.replace("dbevent://onDivContentChange&", "");
                            handleJsResult(url, false);
                            return true;
                        }

                        // Any other URL gets the default handling.
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    // This older callback form has no frame check, so every error it receives is
                    // reported to the listener.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (listener != null) {
                            status.state = 1;
                            status.message = context.getString(R.string.msg_translate_fail);
                            status.outcome = 2;
                            listener.onError(mode);
                        }
                    }
                };
                webView.setWebViewClient(webClient);
            }
            // The URL is built before onStart2, so an encoding exception ends the call in the
            // outer catch before the listener is told a translation started.
            String url = buildTranslateUrl(sourceLang, targetLang, text);
            if (listener != null) {
                status.state = 2;
                listener.onStart2(mode);
            }

            // Stops any load in progress and blanks the view before the new URL loads; below API
            // 18 clearView is used, and otherwise about:blank is loaded instead.
            webView.stopLoading();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                webView.clearView();
            }
            else {
                webView.loadUrl("about:blank");
            }

            webView.loadUrl(url);
        }
        catch (Exception ex) {}

    }

	String loadScript() {
		/**
		 * Loads the contents of the JS script used to integrate with the web
		 * translate page.
		 */
		if (scriptCache == null) {
			// Set before reading, so a failed read is never retried and the cache keeps whatever
			// was read before the failure.
			scriptCache = "";
			try {
                InputStream isLines = context.getAssets().open(scriptPath);
				InputStreamReader isLinesReader = new InputStreamReader(isLines);
				BufferedReader bufLines = new BufferedReader(isLinesReader);
				String cl;
				while ((cl = bufLines.readLine()) != null) {
					// Lines are joined without newlines, so a line comment in the asset would
					// swallow everything after it.
					scriptCache = scriptCache + cl;
				}
				isLines.close();
			} catch (Exception e) {
			}
		}
		return scriptCache;
	}

	/**
	 * Only zh, zh_CN and zh_TW are changed; for example, zh_TW gives zh-TW with version 1 and zh
	 * with version 4. Any other code, and any version without a matching branch, such as zh with
	 * version 4, is returned unchanged.
	 */
	public String toGoogleLang(String lang, int version) {
		if (lang.equals("zh")) {

			if (version == 1)
				return "zh-CN";
			if (version == 2)
				return "zh-CHS";
		}
		if (lang.equals("zh_CN")) {

			if (version == 1)
				return "zh-CN";
			if (version == 2)
				return "zh-CHS";
			if (version == 4)
				return "zh";
		}
		if (lang.equals("zh_TW")) {

			if (version == 1)
				return "zh-TW";
			if (version == 2)
				return "zh-CHT";
			if (version == 4)
				return "zh";
		}
		return lang;
	}

	public String buildTranslateUrl(String sourceLang, String targetLang,
                                    String text) throws UnsupportedEncodingException {

        return String.format("https://translate.google.com/#%s/%s/%s",
                toGoogleLang(sourceLang, mode), toGoogleLang(targetLang, mode),
                URLEncoder.encode(text, "UTF-8"));

	}

    /**
     * The status constructor starts it at state 1, outcome 2 and an empty message.
     */
    void initStatus(){
        status = new TranslationStatus("\u0645\u062a\u0631\u062c\u0645 \u06af\u0648\u06af\u0644", 1, R.drawable.ic_icon_google);
    }


    /**
     * Joins the non-blank text of every span, each URL-decoded and preceded by a space; for
     * example, spans "Hi" and "there" give " Hi there". The status message is trimmed, but the
     * listener receives the untrimmed string. Nothing is updated when no listener is set.
     */
    public  void handleJsResult(String html, boolean finished) {
        try {
        Document doc = Jsoup.parse(html);

            Elements elements = doc.select("span");

            String result = "";
            for (Element span : elements) {
                if ( span.text().trim().length() > 0) {
                    result = result + " " + URLDecoder.decode(span.text(), "UTF-8");
                }
            }

            if(listener != null) {
                status.state = 1;
                status.outcome = 1;
                status.message = result.trim();
                listener.onResult(mode, result, finished);
            }
        }
        catch (Exception ex) {}
    }
}
