/*
 * Runs the backup and sync screen: sign-in or sign-out, an auto-backup switch, and a
 * restore-from-cloud button, all acting on the FirebaseSyncManager singleton. The signed-in state,
 * taken from getUserIdOrNull, decides which controls updateSyncUi shows. Within that, the switch
 * decides whether the restore area appears. Turning auto-backup on and restoring both require the
 * upgraded app, and otherwise a prompt can open the premium screen. The manager's restoring flag
 * drives the restore spinner, which is refreshed when a "BACKUP_FINISH" DownloadEvent arrives on
 * the main thread.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.common.SignInButton;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.FirebaseSyncManager;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.idictboxfa.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupSyncActivity extends BaseAdActivity implements FirebaseSyncManager.AuthListener {

    TextView explainText;
    TextView actionBarTitle;
    SwitchCompat autoBackupSwitch;
    SwitchCompat actionBarSwitch;
    AppCompatButton logoutButton;
    AppCompatButton restoreButton;
    RelativeLayout restoreContainer;
    SignInButton signInButton;
    ProgressBar restoreProgress;

    /**
     * The checks run in order: network, upgrade, signed-in id, then restore already running. Each
     * failing check returns before anything changes.
     */
    private void startRestore(){
        if (!AppSettings.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!DictBoxApp.isUpgraded()){
            showInstallProPrompt();
            return;
        }

        // A missing or empty user id returns silently with no toast.
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() == null || FirebaseSyncManager.getInstance().getUserIdOrNull().length() <= 0) {
            return;
        }

        if (FirebaseSyncManager.getInstance().restoring){
            Toast.makeText(this, "Please wait a second! Your data is restoring!", Toast.LENGTH_SHORT).show();
            return;
        }

        restoreButton.setEnabled(false);
        // The flag is set before restoreFromCloud, so the two UI updates already show the spinner
        // and a second tap gets the "restoring" toast instead.
        FirebaseSyncManager.getInstance().restoring = true;
        updateSyncUi();
        updateRestoreProgress();

        FirebaseSyncManager.getInstance().restoreFromCloud(null);
    }

    /**
     * The spinner and button follow the manager's restoring flag. The button is re-enabled only
     * once that flag reads false. Both views must be bound for either to change.
     */
    private void updateRestoreProgress() {
        if (FirebaseSyncManager.getInstance().restoring){
            if (restoreProgress != null && restoreButton != null) {
                restoreProgress.setVisibility(View.VISIBLE);
                restoreButton.setEnabled(false);
            }
            return;
        }

        if (restoreProgress != null && restoreButton != null) {
            restoreProgress.setVisibility(View.GONE);
            restoreButton.setEnabled(true);
        }
    }

    /**
     * updateSyncUi shows the restore area first and this may hide it again. When signed in with
     * the switch off, it ends up GONE.
     */
    private void updateRestoreVisibility() {
        if (autoBackupSwitch.isChecked()){
            restoreContainer.setVisibility(View.VISIBLE);
        }
        else {
            restoreContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Signed in means a non-null id longer than zero. This shows the switch and logout, or the
     * sign-in button and the not-logged-in text.
     */
    private void updateSyncUi(){
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() != null && FirebaseSyncManager.getInstance().getUserIdOrNull().length() > 0){
            restoreContainer.setVisibility(View.VISIBLE);
            updateRestoreVisibility();

            signInButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            explainText.setText(getString(R.string.text_sync_tip));
            autoBackupSwitch.setVisibility(View.VISIBLE);

        }
        else {
            restoreContainer.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            explainText.setText(getString(R.string.text_sync_not_login));
            autoBackupSwitch.setVisibility(View.GONE);
        }
    }
    /**
     * checkProAppInstalled is called before the isUpgraded test. If the app is already upgraded,
     * no dialog appears.
     */
    private void showInstallProPrompt() {

        DictBoxApp.getInstance().checkProAppInstalled();

        if (DictBoxApp.getInstance().isUpgraded() == false) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:

                            // Yes goes to exitScreen, which opens the premium screen rather than
                            // closing this one.
                            exitScreen();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.backup_sync_ask_install_pro_version)).setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();

        }
    }

    void exitScreen(){
        openPremiumScreen();
    }

    @Override
    public void onLoginFailed(String toast) {
        // Unchecking fires the switch listener when the state changes, which stores auto-sync as
        // false and hides the restore area.
        autoBackupSwitch.setChecked(false);
        if (!AppSettings.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }

        DictBoxApp.logAnalyticsEvent("user_login_fail", 1.0);
    }

    void startLogin(){
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() == null || FirebaseSyncManager.getInstance().getUserIdOrNull().length()==0) {
            FirebaseSyncManager.getInstance().setAuthListener(this);
            FirebaseSyncManager.getInstance().startSignIn(this);
        }
    }

    @Override
    public void onSignedOut(String userId) {
        TextView tv = findViewById(R.id.user_email);
        tv.setText(userId);
        // An anonymous login also turns auto-backup off through the switch listener, and does so
        // before the UI is refreshed.
        autoBackupSwitch.setChecked(false);
        updateSyncUi();
        FirebaseSyncManager.getInstance().enabled = true;
        FirebaseSyncManager.getInstance().setAuthListener(null);
    }

    @Override
    public void onLoginSuccess(String userId) {
        TextView tv = findViewById(R.id.user_email);
        tv.setText(userId);
        // A real login keeps the switch's current state.
        updateSyncUi();
        FirebaseSyncManager.getInstance().enabled = true;
        FirebaseSyncManager.getInstance().setAuthListener(null);
        DictBoxApp.logAnalyticsEvent("user_login", 1.0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e){
        }

        if (data != null) {
            FirebaseSyncManager.getInstance().handleSignInResult(this, requestCode, data);
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_sync);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            // The layout's own title and switch are replaced by a custom view. Its switch is
            // hidden, and its text view becomes the title that is set below.
            ab.setDisplayShowCustomEnabled(true); // enable overriding the
            // view

            View v = getLayoutInflater().inflate(R.layout.actionbar_live_translation, null);
            actionBarSwitch = v.findViewById(R.id.switchButton);
            actionBarSwitch.setVisibility(View.GONE);
            actionBarTitle = v.findViewById(R.id.tvText);

            ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));
        }
        actionBarTitle.setText(getString(R.string.backup_sync));

        explainText = findViewById(R.id.txtExplain);

        autoBackupSwitch = findViewById(R.id.switchAutoBackup);
        // The switch takes its state from settings before the listener is attached, so this
        // initial setChecked neither writes the setting nor starts a sync.
        if (DictBoxApp.getSettingsJson().optBoolean(Constants.autoSyncEnabledKey, false) == true) {
            autoBackupSwitch.setChecked(true);
        }
        else {
            autoBackupSwitch.setChecked(false);
        }

        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching off only stores false and hides restore. No call to the manager is
                // made.
                if (isChecked == false) {
                    DictBoxApp.putSetting(Constants.autoSyncEnabledKey, Boolean.valueOf(false));
                    updateRestoreVisibility();
                    return;
                }
                // Reverting the switch re-enters this listener with false, which stores false, and
                // then the upgrade prompt is shown.
                if (DictBoxApp.getInstance().isUpgraded() == false) {
                    autoBackupSwitch.setChecked(false);
                    showInstallProPrompt();
                    return;
                }
                // The setting is saved before startSync(false), then the restore area is shown.
                DictBoxApp.putSetting(Constants.autoSyncEnabledKey, Boolean.valueOf(true));
                FirebaseSyncManager.getInstance().startSync(false);
                updateRestoreVisibility();

            }
        });

        signInButton = findViewById(R.id.btnLogin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogin();
            }
        });

        logoutButton = findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout button logs the "user_login_button_click" event.
                DictBoxApp.logAnalyticsEvent("user_login_button_click", 1.0);
                // The listener is registered before signOut so the manager's callbacks reach this
                // activity.
                FirebaseSyncManager.getInstance().setAuthListener(BackupSyncActivity.this);
                FirebaseSyncManager.getInstance().signOut(BackupSyncActivity.this);
            }
        });

        TextView tv = findViewById(R.id.user_email);
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() != null){
            tv.setText(FirebaseSyncManager.getInstance().getUserIdOrNull());
        }

        FirebaseSyncManager.getInstance().initGoogleClient(this);

        // The restore views must be bound before updateRestoreProgress and updateSyncUi, which
        // both dereference them.
        restoreContainer = findViewById(R.id.restoreContainer);

        restoreProgress = findViewById(R.id.soundProgressBarRestore);

        restoreButton = findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRestore();
            }
        });
        // Restoring state is shown first, since a restore may already be running when the screen
        // opens.
        updateRestoreProgress();
        updateSyncUi();
    }

    @Override
    protected void onDestroy() {

        // The singleton drops its reference to this activity before it is destroyed.
        FirebaseSyncManager.getInstance().setAuthListener(null);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        // Only "BACKUP_FINISH" is handled. The button is enabled, but updateRestoreProgress
        // disables it again if the manager still reports restoring.
        if (event.action.equals("BACKUP_FINISH")){
            if (restoreButton != null){
                restoreButton.setEnabled(true);
            }
            updateRestoreProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The action-bar home arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
