/*
 * Holds one word with its owning dictionary and mutable display fields such as label, pinned, sort
 * order, count and lock state. Getters return those fields, and the remaining WordItem methods
 * return fixed empty, null, false or zero values.
 */
package com.dalvifen.dictbox;

public class WordItem2 implements Comparable<WordItem2>, WordItem {


    public WordItem2(String word, BaseDict owner) {
        this.word = word;
        this.owner = owner;
        // priority is 1 both here and in its declaration.
        this.priority = 1;
    }

    public String word;
    public String subtitle;
    public String label = "";

    public boolean pinned = false;
    public int sortOrder;
    public int priority = 1;
    public int count;
    public BaseDict owner;
    public boolean locked = false;

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public String getDisplayText() {
        return "";
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public String getNote() {
        return null;
    }

    @Override
    public String getPhonetic() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setSelected(boolean b) {

    }

    @Override
    public String getMeaning() {
        return null;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean isPinned() {
        return this.pinned;
    }

    @Override
    public int getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public String getWord() {
        return this.word;
    }

    @Override
    public int compareTo(WordItem2 wordItem2) {
        // Sorting ignores case, while equals and hashCode compare the word exactly, so "Apple" and
        // "apple" compare as 0 yet are not equal and may hash differently.
        return this.word.compareToIgnoreCase(wordItem2.word);
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public int hashCode() {
        return word.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        // The argument must be a WordItem2, and both words must be non-null, for the cast and
        // comparison to succeed.
        WordItem2 item = (WordItem2)obj;
        return word.equals(item.word);

    }
}
