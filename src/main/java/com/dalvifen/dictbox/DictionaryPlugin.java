package com.dalvifen.dictbox;

/**
 * A dictionary whose meanings come from elsewhere (a web service, a translator, the picture
 * cache): lookup reports the result to a listener, and e(word) gives the placeholder that the
 * result fills.
 */
public abstract class DictionaryPlugin extends BaseDict {

    public interface ResultListener {
        void onSearchStarted(DictionaryPlugin dict, String word);

        void onResult(DictionaryPlugin dict, String word, Object result, boolean ok);
    }

    public abstract void lookup(String word, ResultListener resultListener);

    @Override
    public boolean isOnline() {
        return true;
    }
}
