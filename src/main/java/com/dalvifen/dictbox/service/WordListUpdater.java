/*
 * Runs on the main thread with the suggestions for one query and fills the dialog's word list with
 * them. When there are none, it shows a single locked "translate online" item for the query
 * instead. Results are dropped when the input no longer holds that query, and the list stays
 * hidden when the query equals lastQuery.
 */
package com.dalvifen.dictbox.service;

import android.view.View;

import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordItem2;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

class WordListUpdater implements Runnable {

    final WordLoader loader;
    final List results;

    WordListUpdater(WordLoader wordLoader, List list) {
        this.loader = wordLoader;
        results = list;
    }

    @Override
    public void run() {
        // The results may be stale: the user may have typed more while the search ran, so only
        // results for the current input text are shown.
        if (loader.word.equals(this.loader.service.wordInput.getText().toString())) {
            if (results != null && results.size() != 0)
            {
                ServiceFloating.WordListAdapter sla = loader.service.new WordListAdapter(
                        loader.service.getApplicationContext(),
                        R.layout.listview_item_word_popup, (WordItem[]) results
                        .toArray(new WordItem[0]));
                this.loader.service.wordList.setAdapter(sla);
                // A word the user already committed, by Enter or by picking it, keeps the list
                // hidden even though it is refreshed.
                if (loader.word.equals(loader.service.lastQuery)) {
                    this.loader.service.wordList.setVisibility(View.GONE);
                } else {
                    this.loader.service.wordList.setVisibility(View.VISIBLE);
                }
            } else {
                // With no suggestions, the query itself is offered with the translate_online
                // label. A null result list is replaced by a new list to hold it.
                WordItem2 item = new WordItem2(loader.word, null);
                item.label = loader.service.getString(R.string.translate_online);
                item.locked = true;
                item.subtitle = "";
                List list = this.results != null ? this.results : new ArrayList();
                list.add(item);

                ServiceFloating.WordListAdapter sla = loader.service.new WordListAdapter(
                        loader.service.getApplicationContext(),
                        R.layout.listview_item_word_popup, (WordItem[]) list
                        .toArray(new WordItem[0]));
                this.loader.service.wordList.setAdapter(sla);
                if (loader.word.equals(loader.service.lastQuery)) {
                    this.loader.service.wordList.setVisibility(View.GONE);
                } else {
                    this.loader.service.wordList.setVisibility(View.VISIBLE);
                }
            }

        }
    }

}
