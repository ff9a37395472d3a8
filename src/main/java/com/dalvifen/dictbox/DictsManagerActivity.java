package com.dalvifen.dictbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.activity.DownloadDictsPackActivity;
import com.dalvifen.dictbox.activity.DownloadHDDictsActivity;
import com.dalvifen.idictboxfa.R;

/**
 * Offline dictionaries: the installed ones (DictsManagerFragment: enable, reorder, delete), and
 * downloads (DictsOfLangFragment: the dictionaries of the chosen language, with DictListFragment
 * to choose that language). SHOW_AS 2 opens the downloads; hide_ads leaves the banner out. Each
 * fragment names its menu in menuResId; the menus also open the HD dictionaries of the language
 * and the dictionary packs of the app language.
 */
public class DictsManagerActivity extends BaseAdActivity implements DictListFragment.OnDictSelectedListener,
        DictsOfLangFragment.OnEmptyListener {
    public int menuResId;
    String langCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dicts_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        adsHidden = extras.getBoolean("hide_ads", false);
        if (savedInstanceState == null) {
            Fragment first = extras.getInt("SHOW_AS", 0) == 2 ? new DictsOfLangFragment() : new DictsManagerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_dicts_manager, first).commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof DictsOfLangFragment) {
            ((DictsOfLangFragment) fragment).setEmptyListener(this);
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_dicts_manager, fragment)
                .addToBackStack(null).commit();
    }

    public String getLangCode() {
        return langCode;
    }

    /** DictListFragment then goes back to the dictionaries, which load this language. */
    @Override
    public void onDictSelected(String langCode) {
        this.langCode = langCode;
    }

    /** No language chosen yet: the languages are shown to choose one. */
    @Override
    public void onEmpty() {
        show(new DictListFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuResId != 0) {
            getMenuInflater().inflate(menuResId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_download_dicts) {
            show(new DictsOfLangFragment());
            return true;
        }
        if (id == R.id.action_choose_lang) {
            show(new DictListFragment());
            return true;
        }
        if (id == R.id.action_hd_dicts) {
            startActivity(new Intent(this, DownloadHDDictsActivity.class).putExtra("HDLANG", langCode));
            return true;
        }
        if (id == R.id.action_dict_packs) {
            startActivity(new Intent(this, DownloadDictsPackActivity.class));
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
