/*
 * Stand-in for GoogleNavigationDrawer of the GoogleNavDrawerMenu library, which no registry serves:
 * a DrawerLayout whose XML child is the main content and whose start-side drawer is a list of
 * sections filled through setCustomAdapter. Picking a section tells the listener and closes the drawer.
 */
package org.arasthel.googlenavdrawermenu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.arasthel.googlenavdrawermenu.a.a_2;

public class GoogleNavigationDrawer extends DrawerLayout {

    /** Gets the picked row, its position and its id (the section id of the picked item). */
    public interface OnNavigationSectionSelected {
        void onSectionSelected(View view, int position, long id);
    }

    private final ListView menuList;
    private OnNavigationSectionSelected sectionListener;

    public GoogleNavigationDrawer(Context context) {
        this(context, null);
    }

    public GoogleNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuList = new ListView(context);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (sectionListener != null) {
                    sectionListener.onSectionSelected(view, position, id);
                }
                closeDrawerMenu();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int width = (int) (280 * getResources().getDisplayMetrics().density);
        addView(menuList, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START));
    }

    public void setCustomAdapter(a_2 adapter) {
        menuList.setBackgroundColor(adapter.backgroundColor());
        menuList.setAdapter(adapter);
    }

    public void setOnNavigationSectionSelected(OnNavigationSectionSelected listener) {
        sectionListener = listener;
    }

    public void openDrawerMenu() {
        openDrawer(menuList);
    }

    public void closeDrawerMenu() {
        closeDrawer(menuList);
    }

    public boolean isDrawerMenuOpen() {
        return isDrawerOpen(menuList);
    }
}
