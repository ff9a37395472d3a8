/*
 * Handles the answer to a single-row delete dialog: on the positive button (-1) it asks the
 * fragment to remove that row's word in its languages, then refreshes the action buttons.
 */
package com.dalvifen.dictbox.dialog;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final WordDeleteClickListener clickListener;

    ConfirmDeleteListener(WordDeleteClickListener clickListener2) {
        this.clickListener = clickListener2;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == -1) {
            this.clickListener.adapter.fragment.removeWordFromList(this.clickListener.item.getWord(), this.clickListener.item.getSourceLang(), this.clickListener.item.getDestLang());
            this.clickListener.adapter.fragment.updateButtonVisibility();
        }
    }
}
