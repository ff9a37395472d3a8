/*
 * Handles taps on a row's download icon with the same label-driven states as InstallClickListener:
 * it arms uninstall, confirms it through ProgressUninstallDialogListener, or queues the download.
 * Starting a download from here also counts the session, shows the stop icon and progress circle,
 * logs the download event and requests a full-screen ad.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalvifen.idictboxfa.R;

import rjsv.circularview.CircleView;

class ProgressClickListener implements View.OnClickListener {
    final DictsOfLangFragment.DictAdapter adapter;
    final Button button;
    final Suggestion dict;
    final CircleView circleView;

    ProgressClickListener(final DictsOfLangFragment.DictAdapter adapter, final Button button,
                          final Suggestion currentDI, final CircleView circleView) {
        this.adapter = adapter;
        this.button = button;
        this.dict = currentDI;
        this.circleView = circleView;
    }

    @Override
    public void onClick(final View v) {
        ImageView imgView = (ImageView) v;
        if (button.getText().equals(adapter.fragment.getString(R.string.text_instaled))) {
            button.setText(adapter.fragment.getString(R.string.text_uninstall));
            imgView.setImageResource(R.drawable.ic_action_trash);
        } else if (button.getText().equals(adapter.fragment.getString(R.string.text_uninstall))) {
            final ProgressUninstallDialogListener dialogClickListener = new ProgressUninstallDialogListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.fragment.getActivity());
            // Unlike InstallClickListener, this message is literal English text rather than a
            // string resource.
            builder.setMessage("Are you sure to uninstall '" + dict.source + "'?")
                    .setPositiveButton(adapter.fragment.getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(adapter.fragment.getString(R.string.no), dialogClickListener).setCancelable(false).show();
        } else {
            // A detached fragment has no activity to show the download in, so the tap is ignored.
            if (adapter.fragment.getActivity() == null) return;
            final DictsManagerActivity act = (DictsManagerActivity) adapter.fragment.getActivity();
            String id = dict.alternatives.size() > 0 ? dict.alternatives.get(0) : "unknown";
            // Disabled at once so repeated taps do not queue the URL twice.
            v.setEnabled(false);
            // getView tags the icon with the row position, which indexes the adapter's array.
            int position = (Integer) v.getTag();
            Suggestion di = adapter.dicts[position];
            Log.v("", "di: " + di.text);
            adapter.fragment.queueInstall(di);
            DictBoxApp.getInstance().sessionCount++;
            button.setText(adapter.fragment.getString(R.string.text_starting));
            imgView.setImageResource(R.drawable.ic_action_download_stop);
            circleView.setVisibility(View.VISIBLE);
            DictBoxApp.logAnalyticsEvent("download_dict", 1.0);
            DictBoxApp.getInstance().showFullAdInternal(true, true, null, null);
        }
    }
}
