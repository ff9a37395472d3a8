/*
 * Orders SiteItems by name using the default-locale Collator, so the order follows locale rules
 * rather than raw character codes.
 */
package com.dalvifen.dictbox.model;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator<SiteItem> {
    @Override
    public int compare(SiteItem a, SiteItem b) {
        return Collator.getInstance().compare(a.name(), b.name());
    }
}
