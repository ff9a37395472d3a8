/*
 * Lets the user turn live translation on and off; when on, it runs ServiceFloating, which needs
 * the overlay permission. The switch lives in a custom action-bar view. When overlays are allowed,
 * its listener saves liveTranslationEnabledKey and starts the service. Otherwise it records
 * askedLiveTranslationKey and shows a dialog that opens the system overlay settings. onResume
 * reconciles the switch with the saved settings and the current permission, which is how a
 * permission granted in the settings screen turns the feature on.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.idictboxfa.R;

import org.json.JSONException;

public class LiveTranslationActivity extends BaseAdActivity {

    /**
     * Assigned in onCreate only when an action bar exists, because the switch is part of the
     * custom action-bar view.
     */
    SwitchCompat overlaySwitch;

    /**
     * Mirrors the saved showLiveTranslationOneStepKey setting; every change is saved at once.
     */
    CheckBox translateCheckBox;

    /**
     * Visible only while the switch is on.
     */
    ViewGroup  optionsGroup;

    Button demoButton;
    Button tryInChromeButton;

    AlertDialog permissionDialog;


    /**
     * Each call sends a new start request; nothing here checks whether the service is already
     * running.
     */
    void startFloatingService() {
        Intent intent =  new Intent(getApplicationContext(), ServiceFloating.class);
        startService(intent);
    }


    /**
     * First sends a start request carrying stopServiceFloatingByUserKey set to true, then calls
     * stopService. The flagged request is always issued before the stop request.
     */
    void stopFloatingService() {
        Intent intent =  new Intent(getApplicationContext(), ServiceFloating.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constants.stopServiceFloatingByUserKey, true);
        intent.putExtras(bundle);
        startService(intent);
        stopService(new Intent(getApplicationContext(), ServiceFloating.class));
    }

    /**
     * Called from onResume only while overlays are allowed. A user who asked earlier
     * (askedLiveTranslationKey) and now has the permission gets the feature enabled and saved, and
     * the ask is cleared. Otherwise a saved enabled key decides: the service starts and the switch
     * turns on only if that key is true.
     */
    void syncSwitchState() {
        // Permission was asked for and is now granted: turn live translation on, once
        if (DictBoxApp.canDrawOverlays()
                &&  DictBoxApp.getSettingsJson().optBoolean(Constants.askedLiveTranslationKey, false)) {
            try {
                DictBoxApp.getSettingsJson().put(Constants.askedLiveTranslationKey, false);
                DictBoxApp.getSettingsJson().put(Constants.liveTranslationEnabledKey, true);
                DictBoxApp.getInstance().saveSettings();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // setChecked(true) fires the switch listener only if the state changes, and that
            // listener is what starts the service. If the switch is already on, no event fires, so
            // the service is started here directly.
            if (overlaySwitch.isChecked()) {
                startFloatingService();
            } else {
                overlaySwitch.setChecked(true);
            }
        }
        else if (DictBoxApp.getSettingsJson().has(Constants.liveTranslationEnabledKey)) {
            if (DictBoxApp.getSettingsJson().optBoolean(Constants.liveTranslationEnabledKey, false) && DictBoxApp.canDrawOverlays()) {
                startFloatingService();
                overlaySwitch.setChecked(true);
            } else {
                overlaySwitch.setChecked(false);
            }
        }

        // Whichever branch ran, the options group follows the switch's final state.
        if (overlaySwitch.isChecked()) {
            optionsGroup.setVisibility(View.VISIBLE);
        } else {
            optionsGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of its two buttons.
     */
    private void showPermissionDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // When the user comes back from the settings screen, onResume re-checks
                        // the permission and updates the switch.
                        startActivityForResult(intent, 106);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        if (DictBoxApp.canDrawOverlays() == false) {
                            overlaySwitch.setChecked(false);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        permissionDialog = builder.setMessage(getString(R.string.text_ask_live_translation_permission))
                .setTitle("")
                .setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_translation);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        optionsGroup = (ViewGroup) findViewById(R.id.checkBoxGroup);
        translateCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // The saved state is applied before the listener is attached, so restoring it does not
        // save it again.
        if (DictBoxApp.getSettingsJson().optBoolean(Constants.showLiveTranslationOneStepKey, false)) {
            translateCheckBox.setChecked(true);
        }


        translateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    DictBoxApp.getSettingsJson().put(Constants.showLiveTranslationOneStepKey, isChecked);
                    DictBoxApp.getInstance().saveSettings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Remove default title text
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setDisplayShowCustomEnabled(true); // enable it to display a
            // custom view in the action bar.
            View v =  getLayoutInflater().inflate(R.layout.actionbar_live_translation, null);

            overlaySwitch = (SwitchCompat) v.findViewById(R.id.switchButton);

            actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));
        }


        // Without the permission, the switch state is stored as askedLiveTranslationKey instead of
        // the enabled key. Checking sets that flag and shows the dialog; unchecking clears it.
        // syncSwitchState later uses the flag to enable the feature once the permission exists.
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (DictBoxApp.canDrawOverlays()) {
                    try {
                        DictBoxApp.getSettingsJson().put(Constants.liveTranslationEnabledKey, isChecked);
                        DictBoxApp.getInstance().saveSettings();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (isChecked) {
                        startFloatingService();
                    }
                } else {
                    try {
                        DictBoxApp.getSettingsJson().put(Constants.askedLiveTranslationKey, isChecked);
                        DictBoxApp.getInstance().saveSettings();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (isChecked) {
                        showPermissionDialog();
                    }
                }

                // Unchecking always stops the service and hides the options, whether or not the
                // permission exists.
                if (isChecked == false) {
                    stopFloatingService();
                    optionsGroup.setVisibility(View.GONE);
                } else {
                    optionsGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        demoButton = (Button) this.findViewById(R.id.btnDemo);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDemoVideo();
            }
        });


        tryInChromeButton = (Button) this.findViewById(R.id.btnTryInChrome);
        tryInChromeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases. If the switch is already on, the page just opens. With
                // the permission, the service starts and the switch is checked, and its listener
                // saves the enabled key, before the page opens. Without the permission, the ask
                // flag is saved and the dialog is shown, and no page opens.
                if (overlaySwitch.isChecked()) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org"));
                    startActivity(webIntent);
                } else {
                    if (DictBoxApp.canDrawOverlays() == true) {
                        startFloatingService();
                        overlaySwitch.setChecked(true);

                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org"));
                        startActivity(webIntent);
                    }
                    // ASK permission
                    else {
                        try {
                            DictBoxApp.getSettingsJson().put(Constants.askedLiveTranslationKey, true);
                            DictBoxApp.getInstance().saveSettings();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showPermissionDialog();
                    }
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The permission may have been revoked while the activity was in the background, so the
        // switch is forced off. If it was on, this fires the listener, which stops the service.
        if (DictBoxApp.canDrawOverlays() == false) {
            overlaySwitch.setChecked(false);
            optionsGroup.setVisibility(View.GONE);
        } else {
            syncSwitchState();
        }
    }

    void openDemoVideo() {
        // The video address is read from the settings object key "and-live-translate-video", with
        // a built-in fallback when the key is absent.
        String url = DictBoxApp.getSettingsObject().optString("and-live-translate-video", "https://youtu.be/9_LHfim0yiE");
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(webIntent);
    }
}
