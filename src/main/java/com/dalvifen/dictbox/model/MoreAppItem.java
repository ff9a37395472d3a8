package com.dalvifen.dictbox.model;

/**
 * One of the publisher's other apps from the "db-more-apps" setting: shown in the drawer when its
 * package (bundleId) is not installed, opening targetUrl.
 */
public class MoreAppItem {
    public String title;
    public String bundleId;
    public String iconUrl;
    public String targetUrl;
}
