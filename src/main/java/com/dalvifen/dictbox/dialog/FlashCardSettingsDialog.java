/*
 * Dialog for flash card settings: an interval seek bar and two check boxes whose changes are
 * passed straight to a SettingsListener set by the caller. It reads its starting state from
 * AppSettings and the settings JSON but writes nothing back itself; saving is left to the
 * listener.
 */
package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.idictboxfa.R;

public class FlashCardSettingsDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {
    SeekBar intervalSeekBar;
    CheckBox wordCheckBox;
    public boolean autoSpeak = false;
    SettingsListener settingsListener;
    public int hideWordMode;
    CheckBox hideWordCheckBox;

    /**
     * The mode argument tells the caller which box changed: 0 for the first check box, 1 for the
     * hide-word box.
     */
    public interface SettingsListener {
        public void onHideWordChanged(boolean b, int mode);
        public void onIntervalChanged(int progress);
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    /**
     * Seconds per card, derived from the seek bar as 16 minus progress.
     */
    int intervalSeconds;

    /**
     * Without a listener, check box changes only change the boxes themselves.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkBox:
                if(settingsListener!=null)
                    settingsListener.onHideWordChanged(isChecked,0);
                break;
            case R.id.checkBoxHideWord:
                if(settingsListener!=null)
                    settingsListener.onHideWordChanged(isChecked, 1);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.menu_settings));
        View view = inflater.inflate(R.layout.flashcard_setting_dialog, container, false);
        TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        wordCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
        intervalSeekBar = (SeekBar) view.findViewById(R.id.seekBarTimeInterval);

        // Initialize the variables with max and min values
        intervalSeekBar.setMax(12 + 2);
        int savedProgress = AppSettings.getFlashcardProgress();
        // A negative saved value means nothing is stored, so the default progress 12 is used,
        // giving 16 - 12 = 4 seconds.
        if (savedProgress >= 0) {
            intervalSeekBar.setProgress(savedProgress);
            // Higher progress means a shorter interval: progress 0 gives 16 seconds and the
            // maximum, 14, gives 2 seconds.
            intervalSeconds = 12 + 2 - savedProgress + 2;
        } else {
            intervalSeekBar.setProgress(12);
            intervalSeconds = 4;
        }
        // Set the SeekBar event listener
        intervalSeekBar.setOnSeekBarChangeListener(this);

        autoSpeak = AppSettings.isRandomEnabled();
        wordCheckBox.setChecked(autoSpeak);
        wordCheckBox.setOnCheckedChangeListener(this);

        // Any stored mode above 0 shows the box as checked; the exact value is not kept by the
        // box.
        hideWordMode = DictBoxApp.getSettingsJson().optInt("HIDE_WORD_FLASHCARD", 0);
        hideWordCheckBox = view.findViewById(R.id.checkBoxHideWord);
        if(hideWordMode>0){
            hideWordCheckBox.setChecked(true);
        }
        hideWordCheckBox.setOnCheckedChangeListener(this);
        return view;
    }

    // When Progress value changed.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Constant Expression to find value
        // based on progress

        intervalSeconds = 12 + 2 - progress + 2;
        // The listener gets the raw progress, not the seconds, so it must apply the same
        // conversion itself.
        if(settingsListener!=null) settingsListener.onIntervalChanged(progress);
    }

    // When started tracking progress
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // When stopped tracking progress
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Widens the dialog to the full screen width before the default resume.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }
}
