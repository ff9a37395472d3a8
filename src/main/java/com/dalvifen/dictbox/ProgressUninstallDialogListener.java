/*
 * Acts on the uninstall confirmation raised from the download icon: yes deletes every id of the
 * dictionary and refreshes the list, no returns the button to its installed label.
 */
package com.dalvifen.dictbox;

import android.content.DialogInterface;

import com.dalvifen.idictboxfa.R;

class ProgressUninstallDialogListener implements DialogInterface.OnClickListener {
    final ProgressClickListener progressClick;

    ProgressUninstallDialogListener(final ProgressClickListener progressClickListener) {
        progressClick = progressClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Deletes every id; the row is then redrawn from the manager's state.
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                for (String dicId : progressClick.dict.alternatives) {
                    DictionaryManager.getInstance().deleteDict(dicId);
                }
                // When the list redraws, this label is replaced by the one getView derives, which
                // is download once no id is loaded.
                progressClick.button.setText(progressClick.adapter.fragment.getString(R.string.text_download));
                progressClick.adapter.fragment.adapter.notifyDataSetChanged();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                progressClick.button.setText(progressClick.adapter.fragment.getString(R.string.text_instaled));
                progressClick.adapter.fragment.adapter.notifyDataSetChanged();
                break;
        }
    }
}
