/*
 * Pager adapter whose finishUpdate override calls the superclass's finishUpdate and catches a
 * NullPointerException from it, printing a message instead of letting the update crash the app.
 */
package com.dalvifen.dictbox.dialog;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

public abstract class SafeFragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    public SafeFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
