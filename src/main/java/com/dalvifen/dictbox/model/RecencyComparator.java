/*
 * Sorts newest first by comparing sortDate strings in reverse order, and breaks ties by
 * locale-aware name order.
 */
package com.dalvifen.dictbox.model;

import java.util.Comparator;

public class RecencyComparator implements Comparator<SiteItem> {
    @Override
    public int compare(SiteItem a, SiteItem b) {
        int c = b.sortDate().compareTo(a.sortDate());
        if (c == 0) {
            NameComparator ncompare = new NameComparator();
            return ncompare.compare(a, b);
        }
        return c;
    }
}
