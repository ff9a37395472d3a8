/*
 * Per-row delete handler that keeps the row's adapter, item and word. A click opens a Yes/No
 * dialog naming the word, and its ConfirmDeleteListener removes the entry through the adapter's
 * fragment only on Yes.
 */
package com.dalvifen.dictbox.dialog;

import android.app.AlertDialog;
import android.view.View;

import com.dalvifen.dictbox.WordItem;

class WordDeleteClickListener implements View.OnClickListener {
    final BookmarkWordListFragment.WordListAdapter adapter;
    final WordItem item;
    final String word;

    WordDeleteClickListener(BookmarkWordListFragment.WordListAdapter adapter, WordItem item2, String word2) {
        this.adapter = adapter;
        this.item = item2;
        this.word = word2;
    }

    public void onClick(View v) {
        ConfirmDeleteListener confirmDelete = new ConfirmDeleteListener(this);
        new AlertDialog.Builder(this.adapter.fragment.getActivity()).setMessage("This action can't be undone. Are you sure to delete '" + this.word + "'?").setPositiveButton("Yes", confirmDelete).setNegativeButton("No", confirmDelete).show();
    }
}
