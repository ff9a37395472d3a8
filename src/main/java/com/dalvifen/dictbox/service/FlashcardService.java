/*
 * Runs a timed flashcard slideshow for a bound client. The client gets this instance through
 * LocalBinder, hands it a deck and settings, and the service steps through the deck, skipping
 * remembered words and broadcasting each new index with FLASHCARD_MOVE_TO_INDEX_ACTION. While
 * playback is enabled, each advance posts tickTask on the handler after the interval, and tick
 * calls advance again, forming a loop. setActive(false) stops that loop at the next tick, and
 * cancelScheduled or onDestroy ends it by removing the pending task. The handler exists only after
 * onCreate, so scheduling has to follow service creation.
 */
package com.dalvifen.dictbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapter.WordFragmentAdapter;

import java.util.ArrayList;

public class FlashcardService extends Service {

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Delay between steps in seconds. It starts at 0, so scheduleNext posts with no delay until a
     * client sets it.
     */
    private int intervalSeconds;
    private boolean active = true;
    private boolean readAloud = false;
    private boolean playbackEnabled = false;
    private String currentWord;

    WordFragmentAdapter deck;
    Handler handler;

    /**
     * findNextIndex reads entries from 0 up to this value, so a client setting it has to keep it
     * below the deck size.
     */
    int currentIndex = 0;

    private void speakCurrentWord() {

        // Only words the dictionary assigns a language to are spoken; others are skipped silently.
        if (DictionaryManager.getInstance().getLanguageOf(currentWord) != null) {
            SpeechPlayer.getInstance().speak(currentWord, false, 0L);
        }
    }

    // Next word after index that is not yet remembered, wrapping around; else simply the next one
    private int findNextIndex(int index) {

        int nextIndex = index;
        boolean found = false;
        ArrayList<WordEntry> deckWords = deck.getItems();

        WordList list = WordListManager.getInstance().rememberedList;
        // Example with five words, index 3, word 4 remembered and word 0 not: this scan finds
        // nothing, and the wrap scan below returns 0.
        for (int i = index + 1; i < deckWords.size(); i++) {
            WordEntry entry = deckWords.get(i);
            if (list.containsWord(entry.getWord()) == false) {
                found = true;
                nextIndex = i;
                break;
            }
        }

        if (found == false) {
            for (int i = 0; i < index; i++) {
                WordEntry entry = deckWords.get(i);
                if (list.containsWord(entry.getWord()) == false) {
                    found = true;
                    nextIndex = i;
                    break;
                }
            }
        }

        // When every word is remembered it simply steps on, wrapping from the last index to 0.
        if (found == false) {
            if (index + 1 < deckWords.size()) {
                nextIndex = index + 1;
            } else {
                nextIndex = 0;
            }

        }

        return nextIndex;


    }

    public void advance(){
        // An unset or empty deck leaves the index unchanged and ends the loop, since nothing is
        // rescheduled.
        if (deck == null || deck.getCount() <= 0) {
            return;
        }
        // The index moves even when playback is off; only speaking and rescheduling depend on
        // playbackEnabled, and the word is spoken only when it is to be read aloud.
        currentIndex = findNextIndex(currentIndex);
        if (playbackEnabled && readAloud) {
            currentWord = deck.getWord(currentIndex);
            speakCurrentWord();
        }
        broadcastMoveToIndex();
        if (playbackEnabled) {
            scheduleNext();
        }
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public void scheduleNext() {
        // Seconds become milliseconds, so an interval of 5 gives 5000.
        int delay = getIntervalSeconds() * 1000;
        handler.postDelayed(tickTask, delay);
    }

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public void tick() {
        // An inactive service drops the tick without advancing, which also ends the loop, because
        // only advance reschedules.
        if (active == false) {
            return;
        }
        advance();
    }

    public void cancelScheduled(String word) {
        handler.removeCallbacks(tickTask);
    }

    public void broadcastMoveToIndex(){

        Intent intent = new Intent();
        intent.setAction("FLASHCARD_MOVE_TO_INDEX_ACTION");
        // Receivers read the new position under FLASHCARD_INDEX.
        intent.putExtra("FLASHCARD_INDEX", currentIndex);
        sendBroadcast(intent);

    }


    public void setActive(boolean b){

        active = b;

    }


    public void setDeck(WordFragmentAdapter deck) {
        this.deck = deck;
    }


    public void setIntervalSeconds(int n){
        this.intervalSeconds = n;

    }

    public void setReadAloud(boolean readAloud){
        this.readAloud = readAloud;
    }

    public void setCurrentIndex(int n){
        this.currentIndex = n;
    }

    public void setPlaybackEnabled(boolean isOn) {
        this.playbackEnabled = isOn;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public FlashcardService getService() {
            // Return this instance so clients can call public methods
            return FlashcardService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so ticks run there too.
        handler = new Handler();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the pending tick keeps it from running after the service is destroyed.
        handler.removeCallbacks(tickTask);
        super.onDestroy();


    }

}
