/*
 * Shows the offline dictionary manager. Each onCreate puts a new OfflineDictsFragment into the
 * fragment_dicts_manager container, and the up button acts as back.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.dialog.OfflineDictsFragment;
import com.dalvifen.idictboxfa.R;

public class OfflineTranslationActivity extends BaseAdActivity {

    private void showDictsManager() {
        OfflineDictsFragment dictsManagerFragment = new OfflineDictsFragment();
        // The container id and the new fragment are passed to replace() on the object returned by
        // beginTransaction(), and commit() is called last.
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_dicts_manager, dictsManagerFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dicts_manager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after setContentView, so R.id.fragment_dicts_manager already exists in the view
        // hierarchy.
        showDictsManager();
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


}
