/*
 * Shows a settings dialog for backing up and restoring through Dropbox, built from the shared
 * settings JSON. On creation it reads the enabled flag and the interval in days into its widgets.
 * Switch changes and the backup and restore buttons are forwarded to a BackupDialogListener, while
 * the plus and minus buttons write the new interval straight back to settings and reschedule the
 * backup. The listener must be set before the user interacts, because every callback is skipped
 * when it is null.
 */
package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.idictboxfa.R;

import org.json.JSONException;

public class BackupDialog extends DialogFragment {

    /**
     * When false, the switch always opens unchecked, whatever the saved setting says.
     */
    public boolean backupAllowed;

    String logTag = "BackupDialog";
    SwitchCompat backupSwitch;
    TextView scheduleValueText;
    ImageButton plusButton;
    ImageButton minusButton;
    Button backupNowButton;
    Button restoreButton;
    /**
     * Holds the interval currently shown. It is reloaded from settings in onCreateView, so the
     * initial 1 is replaced before the user can see it.
     */
    int scheduleDays = 1;
    BackupDialogListener listener;

    /**
     * getInt throws when the key is missing or not numeric, so a fresh settings object yields the
     * fallback of 3 days.
     */
    public static int getBackupIntervalDays() {
        try {
            return DictBoxApp.getSettingsJson().getInt("NUMBER_DAY_BACKUP_SCHEDULE");
        } catch (JSONException e1) {
            e1.printStackTrace();
            return 3;
        }
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean isBackupEnabled() {
        return DictBoxApp.getSettingsJson().optBoolean("BACKUP_ENABLED", false);
    }

    public void setListener(BackupDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the value, persists the settings, then rebuilds the schedule, so the schedule always
     * sees the new value. If put throws, the save and reschedule are both skipped.
     */
    public void saveBackupIntervalDays(int value) {
        try {
            DictBoxApp.getSettingsJson().put("NUMBER_DAY_BACKUP_SCHEDULE", value);
            DictBoxApp.saveSettings();
            DictBoxApp.updateBackupSchedule();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void notifyBackupToggled(boolean enabled) {
        if (listener != null) {
            listener.onBackupEnabledChanged(enabled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Backup With Dropbox");

        View view = inflater.inflate(R.layout.backup_dialog, container, false);

        backupSwitch = (SwitchCompat) view.findViewById(R.id.switchButton);
        backupSwitch.setChecked(isBackupEnabled());
        // This runs before the change listener is attached, so neither initial setChecked call
        // reaches notifyBackupToggled.
        if (!backupAllowed) {
            backupSwitch.setChecked(false);
        }
        backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                notifyBackupToggled(isChecked);
            }
        });

        scheduleValueText = (TextView) view.findViewById(R.id.tv_NotifyBackupValue);
        plusButton = (ImageButton) view.findViewById(R.id.btnPlus);
        minusButton = (ImageButton) view.findViewById(R.id.btnMinus);

        // Stored days and the label text are kept in step by every button handler.
        scheduleDays = getBackupIntervalDays();
        scheduleValueText.setText(scheduleDays + " " + getString(R.string.text_day_backup));
        minusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keeps the interval at 1 or more. For example, 2 becomes 1, and further taps do
                // nothing.
                if (scheduleDays > 1) {
                    scheduleDays = scheduleDays - 1;
                    saveBackupIntervalDays(scheduleDays);
                    scheduleValueText.setText(scheduleDays + " " + getString(R.string.text_day_backup));
                }


            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Increments only while the count is below Constants.defaultFontSize, then saves
                // and relabels the same way the minus button does.
                if (scheduleDays < Constants.defaultFontSize) {
                    scheduleDays = scheduleDays + 1;
                    saveBackupIntervalDays(scheduleDays);
                    scheduleValueText.setText(scheduleDays + " " + getString(R.string.text_day_backup));
                }

            }
        });

        backupNowButton = (Button) view.findViewById(R.id.btnBackupNow);
        backupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackupRequested();
                // The dialog closes even when no listener is set.
                dismiss();
            }
        });


        restoreButton = (Button) view.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRestoreRequested();
                dismiss();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        // Width is 400dp, or 300dp when AppSettings.screenType is 0. It is applied on every
        // resume, before super.onResume, and the height wraps its content.
        int maxWidth = (int) AppSettings.dpToPx(400.0f);
        if (AppSettings.screenType == 0) {
            maxWidth = (int) (AppSettings.dpToPx(300.0f));
        }
        window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    public interface BackupDialogListener {
        void onBackupEnabledChanged(boolean enabled);
        void onBackupRequested();
        void onRestoreRequested();
    }
}
