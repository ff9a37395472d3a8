/*
 * Wraps two translators as a dictionary. lookup sends the text to the OfflineTranslator held in
 * googleTranslator when it supports the language pair, and otherwise to the GoogleTranslator held
 * in onlineTranslator. Both report back through this object's listener methods, which forward to
 * the ResultListener from the latest lookup together with queryText. A late reply to an earlier
 * query is therefore reported under the newer query.
 */
package com.dalvifen.dictbox;

import android.content.Context;

import com.dalvifen.dictbox.model.GoogleTranslator;
import com.dalvifen.dictbox.model.OfflineTranslator;

public class OnlineTranslatorDictionary extends DictionaryPlugin implements GoogleTranslator.TranslateListener{
    /**
     * Both default to "en" and are replaced by the constructor.
     */
    public String sourceLang = "en";
    public String targetLang = "en";
    GoogleTranslator onlineTranslator;
    OfflineTranslator googleTranslator;
    public String queryText = "";
    public String lastText = "";
    ResultListener callback;
    public OnlineTranslatorDictionary(Context context, String source, String target, boolean enableTranslate){
        this.sourceLang = source;
        this.targetLang = target;
        onlineTranslator = new GoogleTranslator(context);
        // fallbackToWeb starts true; disableAutoPlay turns it off later.
        onlineTranslator.fallbackToWeb = true;
        onlineTranslator.enabled = enableTranslate;
        onlineTranslator.setListener(this);
        googleTranslator = new OfflineTranslator(context);
        googleTranslator.setListener(this);

    }

    @Override
    public void onStart2(int reqId) {
        if (this.callback != null){
            this.callback.onSearchStarted(this, this.queryText);
        }
    }

    @Override
    public void onResult(int reqId, String result, boolean isOnline) {

        // Null, empty and repeated results are dropped: if two replies both bring "hola", only the
        // first reaches the callback. lastText is never cleared, so the same text from a later
        // query is dropped too.
        if (result != null && result.length() > 0 && !lastText.equals(result)) {
            lastText = result;

            if (this.callback != null) {
                callback.onResult(this, queryText, result, true);
            }
        }
    }

    @Override
    public void onError(int reqId) {
        if (this.callback != null){
            // Errors reach the callback as a null result with false.
            this.callback.onResult(this, queryText, null, false);
        }
    }

    @Override
    public String k() {
        // With source "en" and target "fr", the title is "Translate " plus the two English
        // language names joined by " to "; the fallback title is used only when either code is
        // null.
        if (sourceLang != null && targetLang != null) {
            String targetTitle = "Translate " + AppSettings.getEnglishLanguageName(sourceLang) + " to " + AppSettings.getEnglishLanguageName(targetLang);
            return targetTitle;
        }
        return "Online Translator";

    }

    @Override
    public void lookup(String str, ResultListener callback) {
        this.queryText = str;
        this.callback = callback;
        if(googleTranslator.isSupported(this.sourceLang, this.targetLang)){
            googleTranslator.translate(str, this.sourceLang, this.targetLang);
        }else{
            onlineTranslator.translate(str, this.sourceLang, this.targetLang);
        }

    }

    public void cancelGoogleRequests() {
        // Cancels the requests tagged "GOOGLE_REQUEST" in WebLookupService's shared queue.
        WebLookupService.getInstance().getRequestQueue().cancelAll("GOOGLE_REQUEST");
    }

    public void translateWith(String text, ResultListener listener) {
        this.queryText = text;
        this.callback = listener;
        // Unlike lookup, the fallback goes through WebLookupService with the listener itself, so
        // those results skip onResult and its duplicate check.
        if(googleTranslator.isSupported(this.sourceLang, this.targetLang)){
            googleTranslator.translate(text, this.sourceLang, this.targetLang);
        }else {
            WebLookupService.getInstance().translateWithGoogle(this.queryText, this.sourceLang, this.targetLang, listener);
        }
    }

    public void disableAutoPlay() {
        this.onlineTranslator.fallbackToWeb = false;
    }

    public void setCallback(ResultListener listener) {
        this.callback = listener;
    }

    @Override
    public String l() {
        return "online_translator";
    }

    final static String queryFormat = "<div style='text-align:left' id='__DICTID__-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>";
    @Override
    public String e(String str) {
        // The argument is unused; the result is the template with __DICTID__ replaced, giving a
        // div with id "online_translator-def".
        String newQueryFormat = queryFormat.replace("__DICTID__", l());
        return newQueryFormat;
    }
}
