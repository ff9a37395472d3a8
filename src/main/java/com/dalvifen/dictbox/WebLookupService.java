/*
 * Fetches translations and definitions from Google Translate, Urban Dictionary and Wikipedia
 * through one Volley request queue owned by a lazily created singleton. Each lookup first cancels
 * any pending request carrying its own tag, so only the latest lookup of each kind delivers a
 * response. It then queues a GET request and parses the response into HTML or plain text. Results
 * go back through DictionaryPlugin.ResultListener.onResult with the plugin, the input text, the
 * result and a success flag. A parse error, empty result, null body or network error reports a
 * null result with false, and a null listener is skipped.
 */
package com.dalvifen.dictbox;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebLookupService {
    /**
     * Set on the first getInstance call. Creating it also creates the request queue from the
     * application context.
     */
    protected static WebLookupService instance;

    private WebLookupService() {
    }

    public static WebLookupService getInstance() {
        if (instance == null) {
            instance = new WebLookupService();
        }

        return instance;
    }

    /**
     * Built when the instance is constructed. The lookup methods use this field directly, while
     * getRequestQueue recreates the queue if it is ever null.
     */
    private RequestQueue requestQueue = Volley.newRequestQueue(DictBoxApp.getInstance().getApplicationContext());

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(DictBoxApp.getInstance().getApplicationContext());

        }
        return this.requestQueue;
    }

    /**
     * The from and to codes go into the query unencoded, while the text is UTF-8 URL-encoded; q is
     * left empty if encoding throws.
     */
    public void translateWithGoogle(final String text, String from, String to, final DictionaryPlugin.ResultListener listener) {
        String encodedUrl = "";
        try {
            encodedUrl = URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String googleUrl = Constants.googleTranslateUrl + String.format("/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", from, to, encodedUrl);
        // Cancelling comes before the connectivity check, so even an offline call cancels a
        // pending translation. When offline, failure is reported at once without queuing anything.
        this.requestQueue.cancelAll("GOOGLE_REQUEST");
        if (!AppSettings.isNetworkAvailable()) {
            if (listener != null)
                listener.onResult(null, text, null, false);
            return;
        }

        // method 0 is a GET request
        Request<String> urbanReq = new StringRequest(0, googleUrl
                ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null)
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                StringBuilder buffer = new StringBuilder();

                                // Joins the trans field of every sentence in order with no
                                // separator, so [{trans:"Hello "}, {trans:"world"}] gives "Hello
                                // world". An absent or empty sentences array gives an empty
                                // string, which is reported as failure.
                                JSONArray sentences = responseObj.optJSONArray("sentences");
                                if (sentences != null && sentences.length() > 0) {
                                    for (int k = 0; k < sentences.length(); k++) {
                                        JSONObject object2 = sentences.optJSONObject(k);
                                        if (object2 != null) {
                                            String trans = object2.optString("trans");

                                            if (trans != null && trans.length() > 0) {

                                                buffer.append(trans);
                                            }

                                        }

                                    }
                                }

                                String translation = buffer.toString();
                                if (translation == null) {
                                    translation = "";
                                }
                                if (translation.length() > 0) {
                                    if (listener != null)
                                        listener.onResult(null, text, translation, true);
                                } else {
                                    if (listener != null)
                                        listener.onResult(null, text, null, false);
                                }
                            } catch (Exception e) {
                                if (listener != null)
                                    listener.onResult(null, text, null, false);
                            }
                        else {
                            if (listener != null)
                                listener.onResult(null, text, null, false);
                        }


                    }
                }
                ,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null)
                            listener.onResult(null, text, null, false);
                    }
                }

        ) {
            // Replaces the headers so the request carries a desktop browser User-Agent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> mHeaders = new HashMap<String, String>();
                mHeaders.put("User-Agent", "\"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0\"");
                return mHeaders;

            }
        };
        // The tag links this request to the cancelAll call at the start of the next translation.
        urbanReq.setTag("GOOGLE_REQUEST");
        this.requestQueue.add(urbanReq);
    }

    public void lookUpUrbanDictionary(final DictionaryPlugin.ResultListener listener, final DictionaryPlugin helper, final String word) {
        // The word is URI-encoded into the term query, and any Urban Dictionary request still
        // pending is cancelled first.
        String urbanUrl = Constants.urbanDictionaryUrl + String.format("/v0/define?term=%s", Uri.encode(word));
        this.requestQueue.cancelAll("URBAN_REQUEST");
        Request<String> urbanReq = new StringRequest(0, urbanUrl
                ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null)
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                JSONArray definitions = responseObj.getJSONArray("list");
                                StringBuilder buffer = new StringBuilder();
                                // Uses at most the first three entries: a list of five gives k =
                                // 3, while an empty list gives k = 0, an empty result and a
                                // failure report.
                                int k = Math.min(3, definitions.length());
                                if (k > 0) {

                                    for (int i = 0; i < k; i++) {
                                        JSONObject object = (JSONObject) definitions.get(i);
                                        // getString throws if an entry lacks definition or
                                        // example, which turns the whole lookup into a failure
                                        // even when other entries are complete.
                                        String definition = object.getString("definition");
                                        String example = object.getString("example");
                                        String defStr = definition;
                                        // The example line is added only when both texts are
                                        // non-empty. Each entry then gets a leading dash and a
                                        // rule 60% wide, written as %% because the string goes
                                        // through String.format.
                                        if (defStr.length() > 0 && example.length() > 0) {
                                            defStr += String.format("<br/>Ex: <i>%s</i>", example);
                                        }
                                        buffer.append(String.format("- %s<hr width=\'60%%\'/>", defStr));


                                    }
                                    // The More link is appended once, after the entries, and only
                                    // when at least one entry was shown.
                                    buffer.append(String.format("<br/><a href=\'http://www.urbandictionary.com/define.php?term=%s\'> More </a>", Uri.encode(word)));


                                }

                                String translation = buffer.toString();


                                if (translation != null && translation.length() > 0) {
                                    if (listener != null)
                                        listener.onResult(helper, word, translation, true);
                                } else {
                                    if (listener != null)
                                        listener.onResult(helper, word, null, false);
                                }
                            } catch (Exception e) {
                                if (listener != null)
                                    listener.onResult(helper, word, null, false);
                            }
                        else {
                            if (listener != null)
                                listener.onResult(helper, word, null, false);
                        }


                    }
                }
                ,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null)
                            listener.onResult(helper, word, null, false);
                    }
                }

        );
        urbanReq.setTag("URBAN_REQUEST");
        this.requestQueue.add(urbanReq);
    }

    public void lookUpWikipedia(final DictionaryPlugin.ResultListener listener, final DictionaryPlugin helper, final String word) {
        // Any plugin other than a WikipediaDict queries the English edition; the language code
        // fills the %s in Constants.wikipediaUrl.
        String lang = helper instanceof WikipediaDict ? ((WikipediaDict) helper).langCode : "en";
        // Requests the plain-text introduction of the titled page, following redirects.
        String wikiUrl = String.format(Constants.wikipediaUrl, lang) + String.format("/w/api.php?format=json&action=query&prop=extracts&exintro=&explaintext=&redirects=1&titles=%s", Uri.encode(word));
        this.requestQueue.cancelAll("WIKI_REQUEST");
        Request<String> urbanReq = new StringRequest(0, wikiUrl
                ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null)
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                JSONObject queryObj = responseObj.getJSONObject("query");
                                JSONObject pages = queryObj.getJSONObject("pages");
                                // pages is keyed by page id, and the loop keeps only the last key.
                                // With several pages the final one wins; with none, key stays
                                // empty and no page is read.
                                Iterator iter = pages.keys();
                                String key = "";
                                while (iter.hasNext()) {
                                    key = (String) iter.next();
                                }

                                JSONObject object = null;
                                if (key != null && key.length() > 0) {
                                    object = pages.getJSONObject(key);
                                }
                                String translation = "";
                                if (object != null) {
                                    // getString throws if the page has no extract, which reports
                                    // failure. An extract ending in "may refer to:" is cleared and
                                    // also reported as failure.
                                    translation = object.getString("extract");
                                    if (translation != null && translation.endsWith("may refer to:")) {
                                        translation = "";
                                    }

                                }

                                if (translation != null && translation.length() > 0) {
                                    // A non-empty extract gets an HTML link built from the encoded
                                    // word appended before it is passed on as a success.
                                    translation += String.format("<br/><a href=\'http://en.wiktionary.org/wiki/%s\'> wikipedia.com </a>", Uri.encode(word));
                                    if (listener != null)
                                        listener.onResult(helper, word, translation, translation != null);
                                } else {
                                    if (listener != null)
                                        listener.onResult(helper, word, null, false);
                                }
                            } catch (Exception e) {
                                if (listener != null)
                                    listener.onResult(helper, word, null, false);
                            }
                        else {
                            if (listener != null)
                                listener.onResult(helper, word, null, false);
                        }


                    }
                }
                ,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null)
                            listener.onResult(helper, word, null, false);
                    }
                }

        );
        urbanReq.setTag("WIKI_REQUEST");
        this.requestQueue.add(urbanReq);
    }
}
