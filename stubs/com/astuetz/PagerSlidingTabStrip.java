/*
 * Stand-in for PagerSlidingTabStrip (com.astuetz:pagerslidingtabstrip), whose served build needs
 * the old support ViewPager: a scrollable row with one tab per page title. A tap shows that page,
 * the current tab is tinted with the indicator colour, and page changes go on to the listener.
 */
package com.astuetz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout row;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private int indicatorColor = 0xFF666666, textColor = 0xFF666666;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        refresh();
    }

    public void setTextColor(int color) {
        textColor = color;
        refresh();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (delegate != null) delegate.onPageScrolled(position, offset, offsetPixels);
            }

            public void onPageSelected(int position) {
                refresh();
                if (delegate != null) delegate.onPageSelected(position);
            }

            public void onPageScrollStateChanged(int state) {
                if (delegate != null) delegate.onPageScrollStateChanged(state);
            }
        });
        row.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setPadding(32, 24, 32, 24);
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            row.addView(tab);
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tab = (TextView) row.getChildAt(i);
            tab.setTextColor(textColor);
            boolean current = pager != null && pager.getCurrentItem() == i;
            tab.setBackgroundColor(current ? (indicatorColor & 0x00FFFFFF) | 0x40000000 : 0);
        }
    }
}
