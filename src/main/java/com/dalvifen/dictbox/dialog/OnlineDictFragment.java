package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.idictboxfa.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OnlineDictFragment extends Fragment {
    WebView webView;
    RelativeLayout progressView;
    LayoutInflater inflater;
    /**
     * Set in onCreate only from whether the google_translate key is present, whatever its value.
     * When true, the url is loaded unchanged and script injection is enabled.
     */
    public boolean isGoogleTranslate;
    public String word = "";
    String url;
    /**
     * onPageFinished can fire many times, so this flag keeps the script injection and the
     * registerGTEvents call to once per fragment instance.
     */
    boolean googleEventsRegistered = false;

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressView != null)
                progressView.setVisibility(View.GONE);
            Log.d("text", "loaded content:" + url);

            // Both conditions must hold, so a non-Google fragment that finishes a
            // translate.google.com page, or a Google fragment that finishes some other URL,
            // injects nothing.
            if (isGoogleTranslate && url.contains("translate.google.com")) {
                if (!googleEventsRegistered) {
                    // The script is injected before registerGTEvents is invoked by name, so the
                    // asset's code is already in the page when the call runs.
                    injectScript();
                    if (webView != null)
                        webView.loadUrl("javascript:registerGTEvents();");
                    googleEventsRegistered = true;
                }
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // dbevent://methodName&param calls the named method of this fragment
            if (url.contains("dbevent://")) {
                url = url.replace("dbevent://", "");
                String[] fields = url.split("&");
                String methodName = fields[0];
                String param = null;
                if (fields.length > 1)
                    param = fields[1];
                try {
                    Method method = OnlineDictFragment.class.getMethod(methodName, WebView.class, String.class);
                    method.invoke(OnlineDictFragment.this, view, param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true keeps the WebView from trying to navigate to the dbevent URL
                // itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Builds a javascript: URL whose anonymous function creates a script element holding the text
     * of the js/google.js asset and appends it to the page head. escapeEcmaScript escapes quotes
     * and backslashes, so the asset text fits inside the single-quoted literal given to
     * createTextNode.
     */
    private void injectScript() {
        String jsCode = "javascript:";
        String jsFt = "(function() {" +
                "var script = document.createElement('script');" +
                "script.setAttribute('type', 'text/javascript');" + String.format("script.appendChild(document.createTextNode('%s'));", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(AppSettings.readAsset("js/google.js")))
                + "document.getElementsByTagName('head').item(0).appendChild(script);" +
                "})()";
        jsCode = jsCode + jsFt;
        if (webView != null)
            webView.loadUrl(jsCode);
    }

    /**
     * Looks up WebView.onPause by name and invokes it. Each reflection failure is printed and
     * ignored, so a failed lookup leaves the view unpaused but does not stop onDestroy.
     */
    private void pauseWebView() {
        if (webView != null) {
            Method method = null;
            try {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Class cls_WebView = Class.forName("android.webkit.WebView");
                method = cls_WebView.getMethod("onPause");
                method.invoke(webView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must exist and carry url. On the non-Google path a missing url would make
        // url.replace below throw.
        url = getArguments().getString("url");
        word = getArguments().getString("word");
        if (getArguments().containsKey("google_translate")) {
            isGoogleTranslate = true;
        } else {
            isGoogleTranslate = false;
            // Example: a url ending in q=__WORD__ with the word ice cream becomes q=ice%20cream.
            url = url.replace("__WORD__", android.net.Uri.encode(word));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_onlinedicts, container, false);
        progressView = (RelativeLayout) layout.findViewById(R.id.progressView);
        webView = (WebView) layout.findViewById(R.id.webViewMeaning);
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript has to be on for both the injected script and the registerGTEvents call to
        // run.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The progress view from the layout stays visible until the client's onPageFinished hides
        // it.
        webView.loadUrl(url);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is paused before it is destroyed. The field is nulled afterwards, so the null
        // checks in the client and in injectScript skip a destroyed view.
        pauseWebView();
        if (webView != null)
            webView.destroy();
        webView = null;
    }
}
