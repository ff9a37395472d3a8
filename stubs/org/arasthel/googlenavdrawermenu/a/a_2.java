/*
 * Part of the GoogleNavDrawerMenu stand-in (no registry serves the library): the drawer's list
 * adapter, named as the app's code names it. Rows are built in code: the header with a large icon,
 * sections and promoted apps with an icon and a title, dividers as a thin line. Only sections and
 * promoted apps can be picked; a row's id is its section id.
 */
package org.arasthel.googlenavdrawermenu.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class a_2 extends BaseAdapter {
    private final Context context;
    private final List<c_2> items;
    private final boolean nightMode;

    public a_2(Context context, List<c_2> items, boolean nightMode) {
        this.context = context;
        this.items = items;
        this.nightMode = nightMode;
    }

    public int backgroundColor() {
        return nightMode ? 0xFF303030 : Color.WHITE;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public c_2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int kind = items.get(position).kind;
        return kind == 1 || kind == 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        c_2 item = items.get(position);
        float density = context.getResources().getDisplayMetrics().density;
        if (item.isDivider()) {
            View line = new View(context);
            line.setBackgroundColor(nightMode ? 0xFF616161 : 0xFFE0E0E0);
            line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, (int) density)));
            return line;
        }
        boolean header = item.kind == 0;
        int pad = (int) (12 * density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(header ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(header ? Gravity.START : Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);

        ImageView icon = new ImageView(context);
        icon.setImageResource(item.iconRes);
        int size = (int) ((header ? 64 : 24) * density);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));

        int textColor = nightMode ? Color.WHITE : 0xFF212121;
        TextView title = new TextView(context);
        title.setText(item.title);
        title.setTextColor(textColor);
        title.setPadding(header ? 0 : pad, header ? pad / 2 : 0, 0, 0);
        if (header) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        row.addView(title);
        if (!TextUtils.isEmpty(item.h)) {
            TextView second = new TextView(context);
            second.setText(item.h);
            second.setTextColor(textColor);
            row.addView(second);
        }
        return row;
    }
}
