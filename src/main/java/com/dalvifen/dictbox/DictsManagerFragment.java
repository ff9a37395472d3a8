/*
 * Lists the installed dictionaries from DictionaryManager in a drag-sortable list. Each row has an
 * enable switch and, for some dictionaries, a delete button behind a yes/no dialog. onCreateView
 * wires the drag controller and listeners to the list before refreshList builds the first adapter.
 * refreshList runs again after each delete so the rows match DictionaryManager's list. A drag
 * moves the row in the adapter and sends the same from/to indices to DictionaryManager.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dalvifen.idictboxfa.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class DictsManagerFragment extends Fragment {

    /**
     * Set in onCreateView; refreshList uses it, so refreshList can't run before the view exists.
     */
    DragSortListView listView;
    /**
     * Replaced by each refreshList call; the drop listener always works on the current adapter.
     */
    DictListAdapter adapter;

    /**
     * Row adapter that keeps its own reference to the list passed in, so getView can read items by
     * position.
     */
    public class DictListAdapter extends ArrayAdapter<BaseDict> {
        List<BaseDict> items = null;
        int itemLayout = 0;
        Context context = null;
        public DictListAdapter(Context context, int textViewResourceId, List<BaseDict> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            itemLayout = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The list reuses rows, so a new row is inflated only when none is handed back; the
            // context must be an Activity for the cast.
            if (convertView == null) {
                LayoutInflater vi = ((Activity)context).getLayoutInflater();
                convertView = vi.inflate(itemLayout, parent, false);
            }
            final BaseDict dict = items.get(position);
            TextView textView = (TextView)convertView.findViewById(R.id.textView);
            textView.setText(dict.k());
            textView.setTag(dict.l());
            SwitchCompat switchButton = (SwitchCompat)convertView.findViewById(R.id.switchButton);
            // A recycled row still holds the listener of the dictionary it showed before; clearing
            // it first stops setChecked below from changing that other dictionary's disabled flag.
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(false);
            // The switch is checked while the dictionary is enabled.
            switchButton.setChecked(!dict.isDisabled());
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checked means enabled, so the stored flag is the inverse of the switch
                    // state.
                    dict.setDisabled(!b);
                }
            });

            ImageButton buttonDelete = (ImageButton)convertView.findViewById(R.id.buttonDelete);
            // The button is shown only for dictionaries that are not online and whose l() is not
            // "notedict"; INVISIBLE keeps its space in the row either way.
            if (!dict.isOnline() && !dict.l().equals("notedict"))
                buttonDelete.setVisibility(View.VISIBLE);
            else
                buttonDelete.setVisibility(View.INVISIBLE);
            buttonDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One listener serves both buttons, so only the positive button
                            // deletes and "no" just closes the dialog.
                            if (which == AlertDialog.BUTTON_POSITIVE) {

                                DictionaryManager.getInstance().deleteDict(dict.l());
                                // Rebuilds the adapter from DictionaryManager so the deleted row
                                // disappears.
                                refreshList();
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dictionary's k() text is appended to the resource message, followed by
                    // "'?".
                    builder.setMessage(getString(R.string.msg_confirm_delete_items) + dict.k() + "'?")
                            .setPositiveButton(getString(R.string.yes), listener)
                            .setNegativeButton(getString(R.string.no), listener).show();
                }
            });


            return convertView;
        }
    }

    public void refreshList(){
        List<BaseDict> dicts = DictionaryManager.getInstance().getDicts();
        // A new adapter is built on every call rather than notifying the old one.
        adapter = new DictListAdapter(getActivity(), R.layout.listview_item_dict, dicts);
        listView.setAdapter(adapter);
    }
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Example: dragging row 0 to position 2 removes the item, the rows below shift
                    // up one, and the item is inserted at index 2; DictionaryManager then gets
                    // moveDict(0, 2).
                    BaseDict item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    DictionaryManager.getInstance().moveDict(from, to);
                }
            };
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {

                }

            };
    private DragSortListView.d_2 confirmRemoveListener =
            new DragSortListView.d_2() {
                @Override
                public void a(int which) {
                }

            };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DictBoxApp.logAnalyticsEvent("dicts_fragment_create", 1.0);
        // The host must be a DictsManagerActivity. menuResId is set before
        // supportInvalidateOptionsMenu so the rebuilt menu uses this screen's menu.
        DictsManagerActivity activity = (DictsManagerActivity)getActivity();
        getActivity().setTitle(getString(R.string.installed_dicts));
        activity.menuResId = R.menu.activity_dicts_manager;
        activity.supportInvalidateOptionsMenu();

        View contentView = inflater.inflate(R.layout.fragment_dicts_new, container, false);
        listView = (DragSortListView)contentView.findViewById(R.id.dragSortListView);
        com.mobeta.android.dslv.DragSortController listDragger = new com.mobeta.android.dslv.DragSortController(listView);
        listDragger.setDragHandleId(0);
        // The listeners are attached before refreshList fills the list.
        listView.setFloatViewManager(listDragger);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setConfirmRemoveListener(confirmRemoveListener);
        refreshList();

        return contentView;


    }
    @Override
    public void onPause() {
        super.onPause();
        // Settings are written on every pause, after the base class has paused.
        DictBoxApp.saveSettings();


    }

}
