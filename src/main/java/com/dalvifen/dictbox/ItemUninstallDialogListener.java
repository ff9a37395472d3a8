/*
 * Acts on the uninstall confirmation from InstallClickListener: yes deletes the dictionary, no
 * puts the button back to its installed label.
 */
package com.dalvifen.dictbox;

import android.content.DialogInterface;

import com.dalvifen.idictboxfa.R;

class ItemUninstallDialogListener implements DialogInterface.OnClickListener {
    final InstallClickListener installClick;

    ItemUninstallDialogListener(final InstallClickListener installItemClickListener) {
        installClick = installItemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Deletes every id, as install detection accepts any of them.
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                for (String dicId : installClick.dict.alternatives) {
                    DictionaryManager.getInstance().deleteDict(dicId);
                }
                // The label set here lasts only until notifyDataSetChanged rebinds the row from
                // DictionaryManager's state.
                installClick.button.setText(installClick.adapter.fragment.getString(R.string.text_download));
                installClick.adapter.fragment.adapter.notifyDataSetChanged();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                installClick.button.setText(installClick.adapter.fragment.getString(R.string.text_instaled));
                installClick.adapter.fragment.adapter.notifyDataSetChanged();
                break;
        }
    }
}
