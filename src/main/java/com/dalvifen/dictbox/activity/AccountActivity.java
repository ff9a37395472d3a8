/*
 * Shows the account screen, where the user signs in or out of cloud sync through the shared
 * FirebaseSyncManager singleton. Before starting a sign-in or sign-out, the activity registers
 * itself as the manager's AuthListener. The sign-in result comes back through onActivityResult and
 * is passed to handleSignInResult. The login callbacks then update the user label, set the
 * manager's enabled flag and unregister the listener. Which controls are visible is worked out
 * again each time from getUserIdOrNull. A real login, but not an anonymous one, then offers to
 * open BackupSyncActivity.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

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

public class AccountActivity extends BaseAdActivity implements FirebaseSyncManager.AuthListener {
    /**
     * These views are assigned in onCreate, and updateLoginUi dereferences them, so it must not
     * run before they are bound.
     */
    Button loginButton;
    Button logoutButton;
    RelativeLayout topContainer;

    /**
     * A single listener serves both dialog buttons, told apart by which. Yes hides the logout
     * button and opens the backup screen, while No only closes the dialog.
     */
    private void showAutoBackupDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        logoutButton.setVisibility(View.GONE);
                        Intent intent = new Intent(AccountActivity.this, BackupSyncActivity.class);
                        startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Auto backup keeps your words on the cloud and sync it to all devices. Enable it now ?").setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();
    }

    @Override
    public void onLoginFailed(String toast) {
        // Only a missing network produces a toast, so other failures are silent. The listener also
        // stays registered here, unlike on the two success paths.
        if (!AppSettings.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSignedOut(String anonymousUserId) {
        TextView tv = findViewById(R.id.user_email);
        tv.setText(anonymousUserId);
        // Clearing the listener right after enabling sync means later auth events no longer reach
        // this activity.
        FirebaseSyncManager.getInstance().enabled = true;
        FirebaseSyncManager.getInstance().setAuthListener(null);
        // updateLoginUi reads the id from the manager again rather than using the argument, so the
        // buttons follow whatever the manager reports.
        updateLoginUi();

    }

    @Override
    public void onLoginSuccess(String userId) {
        TextView tv = findViewById(R.id.user_email);
        tv.setText(userId);
        FirebaseSyncManager.getInstance().enabled = true;
        FirebaseSyncManager.getInstance().setAuthListener(null);
        updateLoginUi();

        // Only this path, not loginAnonymous, offers the auto-backup dialog.
        showAutoBackupDialog();

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any exception from the superclass is swallowed so that the sign-in result below is still
        // forwarded.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e){
        }
        // A result with no data intent is not forwarded. The requestCode is passed through
        // unchanged for the manager to inspect.
        if (data != null) {
            FirebaseSyncManager.getInstance().handleSignInResult(this, requestCode, data);
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tv = findViewById(R.id.user_email);
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() != null){
            tv.setText(FirebaseSyncManager.getInstance().getUserIdOrNull());
        }

        // The Google client is set up here, before the login button can be tapped.
        FirebaseSyncManager.getInstance().initGoogleClient(this);

        loginButton = findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogin();
            }
        });

        logoutButton = findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogout();
            }
        });
        topContainer = findViewById(R.id.topViewContainer);
        // This runs last because it needs topContainer and logoutButton to be assigned.
        updateLoginUi();
    }

    void startLogin(){
        // Sign-in starts only when the id is null or empty, so tapping while signed in does
        // nothing. The listener is set before startSignIn so the callbacks reach this activity.
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() == null || FirebaseSyncManager.getInstance().getUserIdOrNull().length()==0) {
            FirebaseSyncManager.getInstance().setAuthListener(this);
            FirebaseSyncManager.getInstance().startSignIn(this);
        }
    }

    void startLogout(){

        // Auto-sync is switched off in settings before sign-out begins, whatever the sign-out's
        // outcome.
        DictBoxApp.putSetting(Constants.autoSyncEnabledKey, Boolean.valueOf(false));
        FirebaseSyncManager.getInstance().setAuthListener(this);
        FirebaseSyncManager.getInstance().signOut(this);
    }

    void updateLoginUi(){
        // Signed in means a non-null, non-empty id. An id of "" counts as signed out, so the top
        // container is shown and logout is hidden.
        if (FirebaseSyncManager.getInstance().getUserIdOrNull() != null && FirebaseSyncManager.getInstance().getUserIdOrNull().length()!=0) {
            topContainer.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }
        else {
            topContainer.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The singleton drops its reference to this activity before it is destroyed.
        FirebaseSyncManager.getInstance().setAuthListener(null);
        super.onDestroy();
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
    protected void onResume() {
        super.onResume();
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
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {

    }

}
