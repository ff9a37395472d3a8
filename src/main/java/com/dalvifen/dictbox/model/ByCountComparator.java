package com.dalvifen.dictbox.model;

/**
 * The "By Count" order of a word list: the most looked-up words first (a word's score is its
 * count), ties by title.
 */
public class ByCountComparator extends ScoreDescComparator {
}
