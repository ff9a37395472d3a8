/*
 * Pager adapter whose b override calls the superclass's b and catches a NullPointerException from
 * it, printing a message instead of letting the update crash the app.
 */
package com.dalvifen.dictbox.dialog;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

public class SafeFragmentPagerAdapter extends androidx.fragment.app.k {
    public SafeFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void b(ViewGroup container) {
        try {
            super.b(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
