package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.Suggestion;
import com.dalvifen.dictbox.WordList;

import java.util.Map;

/**
 * The message posted on the EventBus: word-list changes, sound downloads and their end, and the
 * app's other notifications, told apart by action.
 */
public class DownloadEvent {
    public String action;
    /** Identifies a request, e.g. the time a sound was asked for. */
    public long key;
    public Map payload;
    public WordList sender;
    public String word;
    public String lang;
    public int progress;
    public String status;
    public boolean done;
    /** Speak the word with text-to-speech when the download does not play it. */
    public boolean fallback;
    public Suggestion suggestion;
    public String dictId;
    public boolean extSound;
    public boolean active = true;

    public DownloadEvent(String action) {
        this.action = action;
    }

    public DownloadEvent(long key) {
        this.key = key;
    }

    public DownloadEvent(String action, int progress, String status, boolean done, String word, String lang, boolean fallback) {
        this.action = action;
        this.key = System.nanoTime();
        this.progress = progress;
        this.status = status;
        this.done = done;
        this.word = word;
        this.lang = lang;
        this.fallback = fallback;
    }
}
