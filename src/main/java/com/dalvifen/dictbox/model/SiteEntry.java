/*
 * A saved site, with a title and a url, plus creation timestamps that Gson serializes under the
 * listed names. Identity is the url alone: equals, hashCode and compareTo ignore the title, so
 * SiteList treats two entries with the same url as one.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SiteEntry implements Comparable<SiteEntry>, SiteItem {
    @Expose
    @SerializedName("name")
    public String title;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("count")
    public int count = 1;
    @Expose
    @SerializedName("creation-date")
    public String creationDate;
    @Expose
    @SerializedName("creation-date-ext")
    public String creationDateExt;

    private boolean dirty = false;
    public boolean pinned = false;

    /**
     * Both stamps come from one Date, so the long form is the short form plus milliseconds;
     * zero-padded fields make string order match time order.
     */
    public SiteEntry(String name, String theurl) {
        title = name;
        url = theurl;
        Date d = new Date();
        creationDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(d);
        creationDateExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(d);
    }

    @Override
    public String name() {
        return title;
    }

    @Override
    public String url() {
        return url;
    }

    /**
     * Prefers the millisecond stamp, for example when JSON lacks creation-date-ext, and falls back
     * to the seconds stamp. Returns an empty string when neither exists, which RecencyComparator
     * sorts as oldest.
     */
    @Override
    public String sortDate() {
        if (creationDateExt != null && !creationDateExt.equals("")) {
            return creationDateExt;
        } else {
            if (creationDate != null) {
                return creationDate;
            } else {
                return "";
            }
        }
    }

    @Override
    public int compareTo(SiteEntry e2) {
        return url.compareTo(e2.url);
    }

    @Override
    public boolean equals(Object obj) {
        SiteEntry obj2 = (SiteEntry) obj;
        return obj2.url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return "(title: " + title + " | date: " + creationDate + ")";
    }
}
