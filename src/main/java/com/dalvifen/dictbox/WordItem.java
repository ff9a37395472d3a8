package com.dalvifen.dictbox;

/**
 * A row of a word list or of a search result: WordEntry (saved lists) and WordItem2 (dictionary
 * results). Each side overrides the members it has; the defaults stand for the other side.
 */
public interface WordItem {
    String getWord();
    int getPriority();
    int getCount();
    boolean isSelected();
    void setSelected(boolean selected);
    String getMeaning();

    default String getTitle() {
        return getWord();
    }

    default int getScore() {
        return getCount();
    }

    /** Lists sort newest first by this key. */
    default Comparable getSortKey() {
        return getDateKey();
    }

    default String getLabel() {
        return null;
    }

    default boolean hasLabel() {
        return getLabel() != null && getLabel().length() > 0;
    }

    default String getDisplayText() {
        return getWord();
    }

    default String getNote() {
        return null;
    }

    default String getPhonetic() {
        return null;
    }

    default String getDescription() {
        return null;
    }

    default boolean isPinned() {
        return false;
    }

    default int getSortOrder() {
        return 0;
    }

    default int getType() {
        return 0;
    }

    default boolean isLocked() {
        return false;
    }

    default String getSource() {
        return null;
    }

    default int getViewType() {
        return 0;
    }

    default int getRowCount() {
        return 1;
    }

    default String getDateKey() {
        return "";
    }

    default String getNotesOrMeaning() {
        return getMeaning();
    }

    default String getNotes() {
        return null;
    }

    default boolean isReadOnly() {
        return false;
    }

    default boolean isFlagged() {
        return false;
    }

    default String getSourceLang() {
        return null;
    }

    default String getDestLang() {
        return null;
    }

    default String getSubtitle() {
        return null;
    }
}
