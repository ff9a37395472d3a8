/*
 * Orders WordItems by getTitle using the default-locale Collator, so the order follows locale
 * collation instead of raw character order.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordItem;

import java.text.Collator;
import java.util.Comparator;

public class TitleComparator implements Comparator<WordItem> {
    @Override
    public int compare(WordItem a, WordItem b) {
        return Collator.getInstance().compare(a.getTitle(), b.getTitle());
    }
}
