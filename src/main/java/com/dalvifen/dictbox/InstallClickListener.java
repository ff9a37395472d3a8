/*
 * Handles taps on a row's button and uses the button's own label as the state. "Installed" becomes
 * "uninstall" with a trash icon, "uninstall" asks for confirmation through
 * ItemUninstallDialogListener, and any other label queues the dictionary's download.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalvifen.idictboxfa.R;

class InstallClickListener implements View.OnClickListener {
    final DictsOfLangFragment.DictAdapter adapter;
    final Button button;
    final ImageView imageView;
    final Suggestion dict;

    InstallClickListener(final DictsOfLangFragment.DictAdapter adapter, final Button button,
                         final ImageView imageView, final Suggestion currentDI) {
        this.adapter = adapter;
        this.button = button;
        this.imageView = imageView;
        this.dict = currentDI;
    }

    @Override
    public void onClick(final View v) {
        // Labels are compared with the string resources, so they must match the text that getView
        // and the dialog listener set.
        if (button.getText().equals(adapter.fragment.getString(R.string.text_instaled))) {
            button.setText(adapter.fragment.getString(R.string.text_uninstall));
            imageView.setImageResource(R.drawable.ic_action_trash);
        } else if (button.getText().equals(adapter.fragment.getString(R.string.text_uninstall))) {
            final ItemUninstallDialogListener dialogClickListener = new ItemUninstallDialogListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.fragment.getActivity());
            // The dialog cannot be cancelled, so one of the two buttons must be chosen.
            builder.setMessage(adapter.fragment.getString(R.string.msg_confirm_delete_items) + dict.source + "'?")
                    .setPositiveButton(adapter.fragment.getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(adapter.fragment.getString(R.string.no), dialogClickListener).setCancelable(false).show();
        } else {
            String id = dict.alternatives.size() > 0 ? dict.alternatives.get(0) : "unknown";
            DictBoxApp.logSelectContent("downloaddict", id, "");
            // Disabled at once so a second tap cannot queue the same URL again before the list
            // redraws.
            v.setEnabled(false);
            // getView sets the position tag, and it indexes the adapter's array.
            int position = (Integer) v.getTag();
            Suggestion di = adapter.dicts[position];
            Log.v("", "di: " + di.text);
            adapter.fragment.queueInstall(di);
            button.setText(adapter.fragment.getString(R.string.text_starting));
            DictBoxApp.getInstance().showFullAd(true);
        }
    }
}
