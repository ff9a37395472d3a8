/*
 * Orders WordItems by sort key, highest first, and breaks equal keys by TitleComparator.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordItem;

import java.util.Comparator;

// descending order
public class WordItemComparator implements Comparator<WordItem> {


    @Override
    public int compare(WordItem lhs, WordItem rhs) {
        // With lhs "b" and rhs "a", "a".compareTo("b") is negative, so "b" comes first.
        int result = rhs.getSortKey().compareTo(lhs.getSortKey());
        if (result == 0) {
            return new TitleComparator().compare(lhs, rhs);
        } else {
            return result;
        }
    }
}
