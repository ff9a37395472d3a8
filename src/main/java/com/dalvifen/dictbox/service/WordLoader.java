/*
 * Runs off the main thread: it asks DictionaryManager for suggestions for the trimmed query and
 * posts a WordListUpdater with them to the main looper, where the views can be changed safely.
 */
package com.dalvifen.dictbox.service;

import android.os.Handler;
import android.os.Looper;

import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.WordItem2;

import java.util.List;

class WordLoader implements Runnable {

    final String word;
    final ServiceFloating service;

    WordLoader(ServiceFloating service, String query) {
        this.service = service;
        word = query;
    }

    @Override
    public void run() {
        final List<WordItem2> results = DictionaryManager.getInstance().suggestWords(this.word.trim(), null);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new WordListUpdater(this, results));


    }
}
