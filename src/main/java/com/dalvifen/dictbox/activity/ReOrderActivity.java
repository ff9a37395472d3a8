/*
 * Lists the web dictionaries stored in settings in a drag-sort list where the user reorders and
 * deletes them. onResume rebuilds the adapter from settings and clears the selection. A drop moves
 * the row in the adapter, and saveOrder writes the adapter's order back. Row check boxes fill the
 * checked set, which decides whether Delete shows. Delete asks first, then removes the checked
 * rows and saves the same way.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.SearchResult;
import com.dalvifen.idictboxfa.R;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders the web dictionaries (settings key onlineDictDataKey) by dragging, and deletes the
 * checked ones; Add opens the web dictionaries by language. Every change is saved at once, in the
 * order shown.
 */
public class ReOrderActivity extends BaseAdActivity implements View.OnClickListener {
    /**
     * Menu id of the Add action; onOptionsItemSelected compares against it.
     */
    private static final int MENU_ADD = Menu.FIRST;

    DragSortListView dragListView;
    TextView deleteButton;
    DictAdapter adapter;
    /**
     * Rows marked for deletion; whether a row is in the set depends on SearchResult's equals and
     * hashCode, since lookups go through the HashSet.
     */
    final Set<SearchResult> checked = new HashSet<>();

    private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The item is removed before being inserted at the target position in the shorter
            // list: with A, B, C, drop(0, 2) leaves B, C and then gives B, C, A. Each drop is
            // saved at once.
            SearchResult item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            saveOrder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorderlistview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dragListView = (DragSortListView) findViewById(R.id.dragSortListView);
        // Without a drop listener, drags would not change the adapter or the saved order.
        dragListView.setDropListener(dropListener);
        // The layout is the word lists' one; this screen has no fixed rows, renaming or export.
        findViewById(R.id.nonEditListView).setVisibility(View.GONE);
        findViewById(R.id.tv_Rename).setVisibility(View.GONE);
        findViewById(R.id.tv_Export).setVisibility(View.GONE);
        deleteButton = (TextView) findViewById(R.id.tv_Delete);
        deleteButton.setOnClickListener(this);
    }

    /** Reloaded on every return, since the add screen saves its changes when it stops. */
    @Override
    protected void onResume() {
        super.onResume();
        List<SearchResult> dicts = new ArrayList<>();
        // optJSONArray gives null when the key is missing or holds no array, so the loop guard
        // covers null; elements that are not JSON objects are skipped.
        JSONArray array = DictBoxApp.getSettingsJson().optJSONArray(Constants.onlineDictDataKey);
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                dicts.add(new SearchResult(array.optJSONObject(i)));
            }
        }
        // New SearchResult objects are built on each reload, so selections from the old adapter
        // are dropped.
        checked.clear();
        adapter = new DictAdapter(dicts);
        dragListView.setAdapter(adapter);
        updateDeleteButton();
    }

    /**
     * Rebuilds the stored array from the adapter in displayed order, putting each item's own json.
     * If the put fails, the error is printed and saveSettings still runs. flagA is set after every
     * save.
     */
    void saveOrder() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            array.put(adapter.getItem(i).json);
        }
        try {
            DictBoxApp.getSettingsJson().put(Constants.onlineDictDataKey, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DictBoxApp.saveSettings();
        DictBoxApp.getInstance().flagA = true;
    }

    void updateDeleteButton() {
        // The button shows only while at least one row is checked, so the confirmation is reached
        // with a non-empty selection.
        deleteButton.setVisibility(checked.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        List<String> titles = new ArrayList<>();
        for (SearchResult dict : checked) {
            titles.add(dict.title);
        }
        // The message is the string resource followed by the titles joined with "', '" and a
        // closing "'?": titles X and Y give the resource text, then X', 'Y'?.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_delete_items) + TextUtils.join("', '", titles) + "'?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ArrayAdapter.remove refreshes the list after each removal.
                        for (SearchResult dict : checked) {
                            adapter.remove(dict);
                        }
                        // Cleared so removed rows do not stay selected and the Delete button
                        // hides.
                        checked.clear();
                        saveOrder();
                        updateDeleteButton();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps Add in the action bar instead of the overflow menu.
        menu.add(Menu.NONE, MENU_ADD, 0, R.string.text_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            startActivity(new Intent(this, WebDictsLangActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in onCreate behaves like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A row: the dictionary's title and a check box that marks it for deletion. */
    private class DictAdapter extends ArrayAdapter<SearchResult> {
        DictAdapter(List<SearchResult> items) {
            // The base adapter fills tv_word from each item's toString; getView then overwrites
            // that text with the title.
            super(ReOrderActivity.this, R.layout.listview_item_reorder, R.id.tv_word, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            final SearchResult dict = getItem(position);
            ((TextView) v.findViewById(R.id.tv_word)).setText(dict.title);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBoxSelection);
            // Recycled rows still carry the previous row's listener; detaching it first stops
            // setChecked from adding or removing the wrong dictionary.
            checkBox.setOnCheckedChangeListener(null);
            // The box's state comes from the set, not from the view, so recycled rows show the
            // right state.
            checkBox.setChecked(checked.contains(dict));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checked.add(dict);
                    } else {
                        checked.remove(dict);
                    }
                    updateDeleteButton();
                }
            });
            return v;
        }
    }
}
