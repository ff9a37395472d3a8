package com.dalvifen.dictbox;

import java.util.ArrayList;
import java.util.List;

/**
 * The words looked up before, first among the dictionaries: it suggests them while typing and has
 * no meanings of its own.
 */
public class HistoryDict extends BaseDict {
    private static final int SUGGESTIONS = 20;

    /** The built-in dictionary's id, which the dictionary manager keeps from being deleted. */
    @Override
    public String l() {
        return "notedict";
    }

    @Override
    public String k() {
        return "History";
    }

    private List<WordEntry> words() {
        return WordListManager.getInstance().historyList.getWords();
    }

    @Override
    public List<String> h(String prefix) {
        List<String> result = new ArrayList<String>();
        if (prefix == null || prefix.length() == 0) {
            return result;
        }
        String lower = prefix.toLowerCase();
        List<WordEntry> entries = new ArrayList<WordEntry>(words());
        for (int i = entries.size() - 1; i >= 0 && result.size() < SUGGESTIONS; i--) {
            String word = entries.get(i).getWord();
            if (word != null && word.toLowerCase().startsWith(lower) && !result.contains(word)) {
                result.add(word);
            }
        }
        return result;
    }

    @Override
    public boolean r(String word) {
        return WordListManager.getInstance().historyList.containsWord(word);
    }
}
