/*
 * Shows a titled list of quick-navigation items and hands the tapped item to the listener before
 * dismissing. The caller sets the items, title and listener through the setters before the dialog
 * is shown, and a null item list becomes an empty one. The window's own title bar is styled and
 * then hidden, and the title is shown in the layout's text view instead. onResume sets the width
 * by screen type.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.adapter.QuickNavAdapter;
import com.dalvifen.dictbox.model.QuickNavItem;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class QuickDictOrderDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    List<QuickNavItem> dicts;
    OrderListener listener;
    /**
     * Default heading unless setTitle2 is called before onCreateView. It is used for both the
     * window title and the layout heading.
     */
    String title = "Quick Dict Manager";

    public void setDicts(List<QuickNavItem> items) {
        dicts = items;
    }

    public void setTitle2(String title) {
        this.title = title;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(title);

        // 16dp converted to pixels, so this padding scales with screen density.
        int dvkv = (int) AppSettings.dpToPx(16);
        TextView textView = (TextView) getDialog().findViewById(android.R.id.title);
        if (textView != null) {
            textView.setPadding(dvkv, dvkv, dvkv, dvkv);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextColor(getResources().getColor(R.color.navigation_bar_color));
            // Hiding the window title leaves tvDictTitle as the only visible heading.
            textView.setVisibility(View.GONE);
        }
        View v = inflater.inflate(R.layout.quick_dict_order_dialog, container, false);

        TextView tv = (TextView)v.findViewById(R.id.tvDictTitle);
        tv.setText(title);

        ListView listView = (ListView) v.findViewById(R.id.listWords);
        listView.setOnItemClickListener(this);

        // Without items the dialog shows an empty list instead of giving the adapter null.
        if (dicts == null) {
            dicts = new ArrayList<>();
        }

        QuickNavAdapter adapter = new QuickNavAdapter(dicts);
        listView.setAdapter(adapter);
        return v;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes dicts directly, because the adapter was built on this same list.
        QuickNavItem item = dicts.get(i);
        if (listener != null) {
            listener.onDictSelected(item);
        }
        dismiss();
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // 400dp wide, or 300dp when screenType is 0, with the height wrapping the content.
        float pixel = AppSettings.dpToPx(400);
        if (AppSettings.screenType == 0) {
            pixel = AppSettings.dpToPx(300);
        }
        window.setLayout((int) pixel, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    public interface OrderListener {
        void onDictSelected(QuickNavItem item);
    }



}
