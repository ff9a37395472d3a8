/*
 * A named list of SiteEntry values, serialized by Gson, where addEntry keeps urls unique. addEntry
 * and removeEntry are synchronized; size and matchesName are not. matchesName compares titles
 * case-insensitively and accepts STARRED as an alias for Bookmarks.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SiteList {
    @Expose
    @SerializedName("name")
    public String title = "";
    @Expose
    @SerializedName("file-name")
    public String fileName = "";

    @Expose
    @SerializedName("list")
    public List<SiteEntry> entries = new ArrayList<SiteEntry>();
    public List<Map> extras = new ArrayList<Map>();

    String lockKey = "lock";
    String lockGroupKey = "lock_group_action_list";
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    public SiteList() {

    }

    /**
     * The name serves as both the title and the file name.
     */
    public SiteList(String name) {
        title = name;
        fileName = name;
    }

    /**
     * Empty urls are skipped, and a url already present is not added again, so the first title and
     * timestamps for a url are kept.
     */
    synchronized public void addEntry(String name, String theurl) {
        if (theurl.length() > 0) {
            SiteEntry e = new SiteEntry(name, theurl);
            int last = entries.indexOf(e);
            if (last >= 0) {
                // The site already exists in the list
                return;
            } else {
                entries.add(e);
            }
        }
    }

    boolean matchesName(String name) {
        if (name == null)
            return false;
        if (title.toUpperCase().equals(name.toUpperCase())) {
            return true;
        }
        // STARRED matches only a list titled exactly Bookmarks; for example, "starred" finds
        // Bookmarks but not a list titled bookmarks.
        if (name.toUpperCase().equals("STARRED")) {
            return title.equals("Bookmarks");
        }
        return false;
    }

    synchronized public void removeEntry(String name, String theurl) {
        // Only the url decides which entry is removed; the name has no effect.
        SiteEntry e = new SiteEntry(name, theurl);
        entries.remove(e);
    }

    public int size() {
        return entries.size();
    }
}
