/*
 * Shows the online dictionaries stored in the settings JSON for one search word.
 * DictBoxApp.isUpgraded() chooses between two layouts. Without the upgrade, a plain list is shown
 * and tapping a row opens that dictionary's URL in a browser with the word filled in. With it,
 * tabs over a ViewPager show one OnlineDictFragment per dictionary. Both adapters are rebuilt in
 * onResume from getDictsArray. selectedIndex starts from the "index" extra, follows page changes
 * and taps, and is written back under onlineDictIndexKey.
 */
package com.dalvifen.dictbox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.SearchResult;
import com.dalvifen.dictbox.dialog.OnlineDictFragment;
import com.dalvifen.idictboxfa.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineActivity extends BaseAdActivity implements
        AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {
    /**
     * Stays empty only when the intent has no extras at all.
     */
    String searchWord = "";
    ListView dictListView;
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;

    /**
     * Index of the current dictionary; it is 0 when the "index" extra is missing.
     */
    int selectedIndex = 0;
    /**
     * Fixed in onCreate, and onResume relies on it. In pager mode dictListView is never assigned;
     * in list mode viewPager and tabStrip are never assigned.
     */
    boolean useViewPager;

    /**
     * Makes one SearchResult per JSON object, in stored order; an empty or missing array gives an
     * empty list.
     */
    private List<SearchResult> loadOnlineDicts() {
        List<SearchResult> allItems = new ArrayList<>();
        JSONArray webDicts = getDictsArray();
        for (int index = 0; index < webDicts.length(); index++) {
            JSONObject item = (JSONObject) webDicts.opt(index);
            SearchResult itemNew = new SearchResult(item);
            allItems.add(itemNew);
        }
        return allItems;
    }

    /**
     * Keeps only the protocol and host and appends "/favicon.ico", dropping port, path and query.
     * A placeholder such as __WORD__ in the path therefore does not reach the icon address. A
     * malformed URL gives an empty string.
     */
    private String faviconUrl(String url) {
        String faviconURL = "";
        try {
            URL uri = new URL(url);
            faviconURL = uri.getProtocol() + "://" + uri.getHost() + "/favicon.ico";
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return faviconURL;
    }

    // ViewPager page change listener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Stores the position as selectedIndex, which onStop persists. The other two listener methods
     * have empty bodies.
     */
    @Override
    public void onPageSelected(int position) {
        selectedIndex = position;
        Log.d("text", "on Page Selected");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // For a missing key, getInt returns 0 and getString returns null.
            selectedIndex = bundle.getInt("index");
            searchWord = bundle.getString("word");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        useViewPager = DictBoxApp.isUpgraded();
        if (useViewPager == false) {
            setContentView(R.layout.activity_new_onlinedicts);
            dictListView = (ListView) findViewById(R.id.listWebDicts);
            // Posted rather than called directly because the adapter is set only in onResume. The
            // queued call runs after that, once the list has rows.
            dictListView.post(new Runnable() {

                @Override
                public void run() {
                    dictListView.setSelection(selectedIndex);

                }
            });
            dictListView.setOnItemClickListener(this);
        } else {
            setContentView(R.layout.activity_onlinedicts);
            tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabStrip.setIndicatorColor(0xFF33B5E6);
            tabStrip.setTextColor(androidx.core.content.ContextCompat.getColor(this,R.color.primary_text_color));
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            tabStrip.setOnPageChangeListener(this);

            DictPagerAdapter pageradapter = new DictPagerAdapter(getSupportFragmentManager());
            // With no dictionaries, the pager gets no adapter and the tabs are not bound to it.
            if (pageradapter.getCount() > 0) {
                viewPager.setAdapter(pageradapter);
                tabStrip.setViewPager(viewPager);
            }
            // setCurrentItem is called only for an index below the count. With 3 dictionaries,
            // index 2 passes and index 3 is skipped.
            if (pageradapter.getCount() > selectedIndex) {
                viewPager.setCurrentItem(selectedIndex, true);
            }
        }

        setTitle(searchWord + " - " + getString(R.string.activity_onlineDict));

    }

    /**
     * Reads the dictionaries once at construction. getCount() returns their number; getItem() builds a fresh
     * OnlineDictFragment with that dictionary's url and the current searchWord; getPageTitle() returns the
     * title shown on the tab.
     */
    public class DictPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        List<SearchResult> dicts;

        public DictPagerAdapter(FragmentManager fm) {
            super(fm);
            dicts = loadOnlineDicts();
        }

        @Override
        public int getCount() {
            return dicts.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new OnlineDictFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", dicts.get(position).url);
            bundle.putString("word", searchWord);

            fragment.setArguments(bundle);
            return fragment;

        }

        @Override
        public long getItemId(int position) {
            return (((long) String.valueOf(dicts.get(position).url).hashCode()) << 32) | position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return dicts.get(position).title;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_online_dicts, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SearchResult searchResult = (SearchResult) parent
                .getItemAtPosition(position);
        // The clicked position goes into the settings JSON at once, but it is written to storage
        // only in onStop, and only when flagA (set when the web dictionaries change) is set.
        selectedIndex = position;

        try {
            DictBoxApp.getSettingsJson().put(Constants.onlineDictIndexKey, selectedIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Every "__WORD__" in the stored URL is replaced by the search word. For example, a URL
        // ending in "q=__WORD__" with the word "cat" opens one ending in "q=cat".
        intent.setData(Uri.parse(searchResult.url.replace("__WORD__", Uri.encode(searchWord))));
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.manage_dict:
                // Whatever the stored list holds on return is shown, because onResume rebuilds the
                // adapters.
                Intent dictIntent = new Intent(this, ReOrderActivity.class);
                startActivity(dictIntent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each row shows a dictionary's title and its site's favicon, built from the first few lines
     * of the stored URL's address by faviconUrl.
     */
    private class DictListAdapter extends BaseAdapter {
        List<SearchResult> dicts;
        LayoutInflater inflater;

        public DictListAdapter(Context context) {
            super();
            dicts = loadOnlineDicts();
            inflater = (LayoutInflater) LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dicts == null ? 0 : dicts.size();
        }

        @Override
        public Object getItem(int position) {
            return dicts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(
                        R.layout.listview_item_online_dicts_view, parent, false);
            }

            final TextView title = (TextView) view.findViewById(R.id.tv_Title);
            title.setText(dicts.get(position).title);

            final ImageView imageView = (ImageView) view
                    .findViewById(R.id.imageView);
            // Each getView call starts a new request for this row's ImageView, including recycled
            // rows. Of the four callback methods, only onLoadingFailed() has a body.
            ImageLoader.getInstance().displayImage(
                    faviconUrl(dicts.get(position).url),
                    imageView,
                    new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View loadingView) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View loadingView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            // Fall back to a generic web icon when the favicon cannot be loaded
                            imageView
                                    .setImageResource(R.drawable.ic_action_web_site_light);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View loadingView) {

                        }
                    });
            return view;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter is built on every resume so the rows match the current settings JSON.
        if (useViewPager == false) {
            DictListAdapter adapter = new DictListAdapter(
                    getApplicationContext());
            dictListView.setAdapter(adapter);
        } else {
            DictPagerAdapter pageradapter = new DictPagerAdapter(
                    getSupportFragmentManager());
            if (pageradapter.getCount() > 0) {
                viewPager.setAdapter(pageradapter);
                tabStrip.setViewPager(viewPager);
            }
            if (pageradapter.getCount() > selectedIndex) {
                viewPager.setCurrentItem(selectedIndex, true);
            }
            // The listener is set again after the tabs are rebound to the new pager adapter.
            tabStrip.setOnPageChangeListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // The index is always put into the settings JSON, but written to storage only when
            // flagA is set. A save failure is only logged.
            DictBoxApp.getSettingsJson().put(Constants.onlineDictIndexKey, selectedIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (DictBoxApp.getInstance().flagA) {
            try {
                DictBoxApp.getInstance().saveSettings();
            } catch (Exception e) {
                Log.e("", "err");

            }
        }
    }

    /**
     * Returns an empty array when the settings or the key are missing or not an array, because any
     * exception is caught; callers then get zero dictionaries.
     */
    public JSONArray getDictsArray() {
        JSONArray array = new JSONArray();
        try {
            array = DictBoxApp.getSettingsJson().getJSONArray(Constants.onlineDictDataKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }
}
