package com.dalvifen.dictbox.model;

/**
 * A named site with a URL and a code.
 */
public interface SiteItem {
    String name();
    String url();
    String getCode();
}
