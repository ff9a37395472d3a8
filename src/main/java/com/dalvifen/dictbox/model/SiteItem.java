package com.dalvifen.dictbox.model;

/**
 * A named site with a URL and the date it was saved.
 */
public interface SiteItem {
    String name();
    String url();
    String sortDate();
}
