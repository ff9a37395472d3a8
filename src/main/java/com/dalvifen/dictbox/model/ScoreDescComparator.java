/*
 * Orders WordItems by score, highest first, and breaks ties by TitleComparator.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordItem;

import java.util.Comparator;

// descending order
public class ScoreDescComparator implements Comparator<WordItem> {


    @Override
    public int compare(WordItem lhs, WordItem rhs) {
        // With lhs 10 and rhs 3 this gives -7, so lhs comes first.
        int result = (rhs.getScore() - lhs.getScore());
        if (result == 0) {
            return new TitleComparator().compare(lhs, rhs);
        } else {
            return result;
        }
    }
}
