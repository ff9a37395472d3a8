/*
 * Backs a settings list built once in the constructor: a switch row that enables the word overlay,
 * and a row showing the selected word list's title. Each ActionItem's id picks the row layout
 * through getItemViewType, while its type picks the behavior. The adapter listens to its own
 * switches and seek bar. Switch toggles go to a ToggleListener, and seek bar moves write a font
 * size straight into DictBoxApp's settings JSON. updateItemValue rewrites a row's summary text and
 * redraws the list.
 */
package com.dalvifen.dictbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.ActionItem;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Receives the overlay switch's new checked state each time the user toggles it.
     */
    public interface ToggleListener {
        // These methods are the different events and
        // need to pass relevant arguments related to the event triggered
        public void onToggle(boolean checked);


    }

    /**
     * This may stay null; onCheckedChanged then ignores toggles.
     */
    public ToggleListener listener;
    public void setToggleListener(ToggleListener listener)
    {
        this.listener=listener;
    }

	Context context;
	String tag="CustomGoogleNavigationAdapter";
	LayoutInflater inflater;
    List<ActionItem> items ;

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The selected list
	 * title is read only here, so later changes must arrive through updateItemValue.
	 */
	public SettingsAdapter(Context context)
	{
		inflater = ((Activity)context).getLayoutInflater();
		this.context=context;
        this.items = new ArrayList<ActionItem>();
        ActionItem item;

        item = new ActionItem(1,1, getText(R.string.text_word_overlay_enable), getText(R.string.text_word_overlay_des));
        items.add(item);

        item = new ActionItem(2,3, getText(R.string.text_word_overlay_select_list), getText(R.string.text_word_overlay_select_list_des), WordOverlaySettingActivity.getSelectedWordListTitle());
        items.add(item);
	}

    private String getText(int id)
    {
        return context.getString(id);
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public int getItemViewType(int position) {

        // The item's id, not its type, chooses the layout. Ids other than 1 to 3 match no case,
        // and getView returns convertView unchanged.
        return items.get(position).id;
    }


    public void updateItemValue( int type, String value)
    {
        for (ActionItem item : items)
        {
            // Only items whose type equals both the argument and 2 are changed. A call with any
            // other type still redraws the list but changes no text.
            if(item.type == type && item.type == 2)
            {
                item.summary = value;
            }
        }
        notifyDataSetChanged();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		int type = getItemViewType(position);


        switch (type) {

            case 1:
            {
                CheckBoxHolder holder;
                if (convertView != null && convertView.getTag() instanceof CheckBoxHolder) {
                    holder = (CheckBoxHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.listview_item_preference_checkbox, parent, false);
                    holder = new CheckBoxHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tv_Title);
                    holder.description = (TextView) convertView.findViewById(R.id.tv_Des);
                    convertView.setTag(R.layout.listview_item_preference_checkbox, holder);
                    holder.switchButton = (SwitchCompat) convertView.findViewById(R.id.switchButton);
                }

                // The listener is detached before setChecked, so the programmatic check does not
                // fire onCheckedChanged and report a toggle the user never made. It is attached
                // again after the state is set.
                holder.switchButton.setOnCheckedChangeListener(null);

                ActionItem item = items.get(position);
                if (item.type == 1) {
                    // The Integer tag 1 is what onCheckedChanged switches on to send the event to
                    // the listener.
                    holder.switchButton.setTag(1);
                    // optBoolean falls back to false when the key is missing, so the switch starts
                    // off.
                    if (DictBoxApp.getSettingsJson().optBoolean(Constants.wordOverlayEnabledKey, false)) {
                        holder.switchButton.setChecked(true);
                    } else {
                        holder.switchButton.setChecked(false);
                    }
                }
                holder.switchButton.setOnCheckedChangeListener(this);

                holder.title.setText(items.get(position).title);
                holder.description.setText(items.get(position).subtitle);
            }
                break;

            case 2:
            {
                FontSizeHolder holder;
                if (convertView != null && convertView.getTag() instanceof FontSizeHolder) {
                    holder = (FontSizeHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.listview_item_preference_fontsize, parent, false);
                    holder = new FontSizeHolder();
                    // The shared fontSizeTitle field keeps the most recently inflated title, so
                    // onProgressChanged can update it while the user drags.
                    fontSizeTitle = (TextView) convertView.findViewById(R.id.tvFontSizeTitle);
                    holder.fontSizeTitle = fontSizeTitle;
                    holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                    holder.seekBar.setOnSeekBarChangeListener(this);
                    // A maximum of 10 gives progress 0 to 10, which stands for 100% to 200% in
                    // steps of 10.
                    holder.seekBar.setMax(10);
                }

                try {
                    // getInt throws when the key is missing or not numeric. The catch then leaves
                    // the title and seek bar as they were.
                    int fontSize = DictBoxApp.getSettingsJson().getInt(Constants.fontSizeKey);
                    // A stored value below 100 becomes 110. For example, 130 gives pos
                    // (130-100)/10 = 3, 135 also gives 3 through integer division, and 90 becomes
                    // 110, which gives pos 1.
                    if (fontSize < 100) {
                        fontSize = 110;
                    }
                    int pos = (fontSize - 100)/10;
                    if (fontSizeTitle != null) {
                        fontSizeTitle.setText(getText(R.string.font_size) + ": " + fontSize + "%");
                    }
                    holder.seekBar.setProgress(pos);
                }
                catch (Exception e) {e.printStackTrace();}

                convertView.setTag(R.layout.listview_item_preference_fontsize, holder);
            }
                break;

            case 3:
            {
                ThreeTextHolder holder;
                if (convertView != null && convertView.getTag() instanceof ThreeTextHolder) {
                    holder = (ThreeTextHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.listview_item_preference_three_text, parent, false);
                    holder = new ThreeTextHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tv_Title);
                    holder.description = (TextView) convertView.findViewById(R.id.tv_Des);
                    holder.value = (TextView) convertView.findViewById(R.id.tvTextSelected);

                    convertView.setTag(R.layout.listview_item_preference_three_text, holder);
                }

                holder.title.setText(items.get(position).title);
                holder.description.setText(items.get(position).subtitle);
                // The summary holds the selected word list title from construction, or the last
                // value passed to updateItemValue.
                holder.value.setText(items.get(position).summary);


            }
            break;
        }
		
		return convertView;
	}

    TextView fontSizeTitle;
    // Called when the checked state of a compound button has changed.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // A button with no tag gets -1 and is ignored. A tag that is not an Integer would throw
        // ClassCastException.
        int tag = -1;
        if (buttonView.getTag() != null)
        {
           tag = (Integer)buttonView.getTag();
        }

        switch (tag)
        {
            case 1:
            {
                if(listener != null)
                {
                    listener.onToggle(isChecked);
                }
            }
            break;

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags are saved. setProgress during binding reports fromUser as false, so a
        // redraw never writes the value back.
        if (fromUser)
        {
            // For example, progress 4 gives 10*4+100 = 140, shown as 140%.
            int fontSize = (10*progress) + 100;
            if (fontSizeTitle != null) {
                fontSizeTitle.setText(getText(R.string.font_size) + ": " + fontSize + "%");
            }
            try {
                // Any exception from writing into the settings JSON object is swallowed, and the
                // title has already been updated.
                DictBoxApp.getSettingsJson().put(Constants.fontSizeKey, fontSize);
            }
            catch (Exception e) {}
        }
    }

    /**
     * No work is needed when a drag starts or stops, because each progress change already saves
     * its value.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Holds the font size row's title and seek bar. The seek bar is set up once per inflated row.
     */
    static class FontSizeHolder {
        TextView fontSizeTitle;
        SeekBar seekBar;
    }


    /**
     * Holds the title, the description and the current-value text of a setting row.
     */
    static class ThreeTextHolder {
        TextView title;
        TextView description;
        TextView value;
    }

    /**
     * Holds the switch row's texts and its switch, whose tag decides how a toggle is routed.
     */
    static class CheckBoxHolder {
        TextView title;
        TextView description;
        SwitchCompat switchButton;
    }


}
