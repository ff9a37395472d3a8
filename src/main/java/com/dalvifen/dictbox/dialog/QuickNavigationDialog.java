/*
 * Offers a Jump to menu: fixed action rows followed by one row per definition entry. onCreateView
 * builds the typed row list and hands it to a mixed adapter. The upgrade row appears only when the
 * app is not upgraded, and the ad row only when a native ad was set. onItemClick switches on the
 * row kind to call the matching listener method and dismiss. Each dismissal reports the fixed tag
 * QuickNavigationDialog to the listener. setEntries and setNativeAd take effect only if called
 * before the view is built, while the listener is read at click and dismiss time.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.DefinitionNode;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.adapter.MixedItemAdapter;
import com.dalvifen.dictbox.model.TextItem;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class QuickNavigationDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    List<DefinitionNode> entries;
    List<TextItem> items;
    NavListener listener;

    public void setEntries(List<DefinitionNode> entries) {
        this.entries = entries;
    }

    public void setListener(NavListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Jump to");

        TextView textView = (TextView) getDialog().findViewById(android.R.id.title);
        if (textView != null) {
            textView.setPadding(15, 15, 15, 15);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        View v = inflater.inflate(R.layout.popup_item_lists, container, false);

        ListView listView = (ListView) v.findViewById(R.id.listWords);
        listView.setOnItemClickListener(this);

        // item types: 1 header, 3 dictionary, 4 web dicts, 5 manage dicts, 6 upgrade, 7 native ad
        items = new ArrayList<>();
        // Rows are added in display order: upgrade, manage, native ad, web dictionaries, then a
        // header and the entries. Example: an upgraded install with no ad and two entries gives
        // kinds 5, 4, 1, 3, 3.
        if (!DictBoxApp.isUpgraded()) {
            TextItem upgrade = new TextItem(6, "Upgrade to Premium");
            items.add(upgrade);
        }

        TextItem manage = new TextItem(5, "مدیریت دیکشنری");
        items.add(manage);

        if (nativeAd != null) {
            TextItem nativeAdItem = new TextItem(7, "");
            items.add(nativeAdItem);
        }

        TextItem webDicts = new TextItem(4, "دیکشنری های وب");
        items.add(webDicts);


        // The header and dictionary rows appear only when at least one entry was set.
        if (entries != null && entries.size() > 0) {
            TextItem downloadedHeader = new TextItem(1, "دیکشنری ها");
            items.add(downloadedHeader);

            for (DefinitionNode ent : entries) {
                // Each dictionary row is built from two values of the entry's source. The row's
                // subtitle field is what onDictOpened later receives.
                TextItem item = new TextItem(3, ent.source.k(), ent.source.l());
                items.add(item);
            }
        }

        MixedItemAdapter adapter = new MixedItemAdapter(items);
        // The adapter gets the ad only when one exists, which matches the presence of the kind 7
        // row.
        if (nativeAd != null)
            adapter.setNativeAd(nativeAd);
        listView.setAdapter(adapter);
        return v;
    }


    public interface NavListener {
        void onDictOpened(String name);

        void onDismissed(String tag);

        void onUpgrade();

        void onManageDicts();

        void onWebDicts();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("text", "QuickNavigationDialog_dismiss");
        if (listener != null)
            listener.onDismissed("QuickNavigationDialog");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes items directly because the adapter was built from this list, so positions
        // follow the order built in onCreateView.
        TextItem item = items.get(i);
        // Kinds 1 and 7 have no case, so tapping a header or the ad row neither notifies the
        // listener nor dismisses.
        switch (item.kind) {
            case 3: {
                if (listener != null) {
                    listener.onDictOpened(item.subtitle);
                }
                dismiss();
                break;
            }

            case 6: {
                if (listener != null) {
                    listener.onUpgrade();
                }
                dismiss();
                break;
            }
            case 5: {
                if (listener != null) {
                    listener.onManageDicts();
                }
                dismiss();
                break;
            }
            case 4: {
                if (listener != null) {
                    listener.onWebDicts();
                }
                dismiss();
                break;
            }
        }

    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        float pixel = AppSettings.dpToPx(400);
        if (AppSettings.screenType == 0) {
            // When screenType is 0 the width is MATCH_PARENT, which is -1, instead of 400dp. The
            // cast back to int keeps it at -1.
            pixel = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        window.setLayout((int) pixel, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    /**
     * Read only in onCreateView, so an ad set after the view is built does not appear.
     */
    private NativeAd nativeAd;

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
