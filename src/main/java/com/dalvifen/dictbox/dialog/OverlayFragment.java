/*
 * Shows one random word from the user's chosen word list, with its plain meaning hidden until the
 * guide text is tapped. onCreateView wires the close, guide, bookmark, open-app and sound
 * controls, then calls loadRandomWord. That call sets the shared word field that the bookmark,
 * open-app and sound actions all read. Playing sound swaps the speaker icon for a progress bar and
 * tags the request with a timestamp. The fragment listens on the EventBus between onStart and
 * onStop and restores the icon only when a DownloadEvent carries that same timestamp as its key.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.OverlayActivity;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.idictboxfa.R;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverlayFragment extends Fragment {
    TextView wordView;
    TextView descriptionView;
    TextView guideView;
    ImageButton bookmarkButton;
    ImageButton gotoAppButton;
    ImageView soundImage;
    ProgressBar soundProgress;
    /**
     * Time of the latest speak request, which also serves as its key. A newer tap overwrites it,
     * so events for older requests stop matching.
     */
    long lastSoundTime;

    /**
     * Stays empty until loadRandomWord finds a word. While it is empty, updateBookmarkIcon changes
     * nothing and the bookmark button stays disabled.
     */
    String word = "";

    public static OverlayFragment newInstance() {
        OverlayFragment fragment = new OverlayFragment();
        return fragment;
    }

    /**
     * Removes the word if it is bookmarked and adds it otherwise. The bookmarks list is saved
     * after either change, then the star is redrawn from the new state.
     */
    private void toggleBookmark() {
        if (WordListManager.getInstance().bookmarksList.containsWord(word)) {
            WordListManager.getInstance().bookmarksList.discardWord(word);
            WordListManager.getInstance().bookmarksList.save(true);
            updateBookmarkIcon();
        } else {
            WordListManager.getInstance().bookmarksList.incrementWord(word);
            WordListManager.getInstance().bookmarksList.save(true);
            updateBookmarkIcon();
        }
    }

    private void openMainApp() {
        if (getActivity() == null)
            return;
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK with SINGLE_TOP starts MainActivity in its own task and reuses an instance
            // already at the top instead of stacking another. The word extra is added only when a
            // word is loaded.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (word != null && word.length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("word", word);
                intent.putExtras(bundle);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playSound() {
        if (soundImage != null && soundProgress != null) {
            soundImage.setVisibility(View.GONE);
            soundProgress.setVisibility(View.VISIBLE);
        }
        // The same time is stored and passed to speak, so onMessageEvent can match the event key
        // against this request.
        lastSoundTime =  System.currentTimeMillis();
        SpeechPlayer.getInstance().speak(word, false, lastSoundTime);
    }

    private void updateBookmarkIcon() {
        if (word.length() > 0) {
            if (WordListManager.getInstance().bookmarksList.containsWord(word)) {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_light);
            }
        }
    }

    Random random;

    /**
     * Returns a value in [0, range). range must be positive, which loadRandomWord checks before
     * calling. The Random is created on first use and then reused.
     */
    int randomIndex(int range) {
        if (random == null)
            random = new Random();
        return random.nextInt(range);
    }

    void loadRandomWord() {
        try {
            WordList selectedList = WordListManager.getInstance().getOrCreateList(WordOverlaySettingActivity.getSelectedWordList());

            // With an empty list the index stays 0 and the size check below fails, so the views
            // keep their current text and the bookmark button stays disabled. Any exception, for
            // example from the list lookup, is swallowed with the same result.
            int randomIndex = 0;
            if (selectedList.words.size() > 0) {
                randomIndex = randomIndex(selectedList.words.size());
            }
            // Example: a list of 5 words yields an index from 0 to 4, which is always below the
            // size. So this check fails only for an empty list.
            if (selectedList.words.size() > randomIndex) {
                WordEntry entry = selectedList.words.get(randomIndex);
                word = entry.getWord();
                // Only the displayed text gets a capital first letter. The word field keeps the
                // original spelling, which bookmarks, speech and the meaning lookup use.
                wordView.setText(org.apache.commons.lang3.StringUtils.capitalize(entry.getWord()));
                String plainMeaning = DictionaryManager.getInstance().getPlainMeaning(entry.getWord());
                descriptionView.setText(plainMeaning);
                // Runs after word is set, so the star reflects the new word.
                updateBookmarkIcon();
                if (bookmarkButton != null) {
                    bookmarkButton.setEnabled(true);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay, container, false);
        ImageView btn = (ImageView) v.findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OverlayActivity activity = (OverlayActivity)getActivity();
                if (activity != null) {
                    activity.scrollToFinishActivity();
                }
            }
        });
        wordView = (TextView) v.findViewById(R.id.tvWord);
        descriptionView = (TextView) v.findViewById(R.id.tvDescription);
        // The description starts hidden. The guide text toggles it, clearing its own label while
        // the description shows and restoring the hint when it hides again.
        descriptionView.setVisibility(View.GONE);
        guideView = (TextView) v.findViewById(R.id.tvGuide);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (descriptionView != null) {
                    if (descriptionView.getVisibility() == View.VISIBLE) {
                        descriptionView.setVisibility(View.GONE);
                        guideView.setText("Tap to show definitions");
                    } else {
                        descriptionView.setVisibility(View.VISIBLE);
                        guideView.setText("");
                    }
                }
            }
        });
        bookmarkButton = (ImageButton) v.findViewById(R.id.buttonBookmarkAddRemove);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBookmark();
            }
        });
        // Stays disabled until loadRandomWord succeeds, so an empty word cannot be bookmarked from
        // the UI.
        bookmarkButton.setEnabled(false);

        gotoAppButton = (ImageButton) v.findViewById(R.id.buttonGotoApp);
        gotoAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainApp();
            }
        });

        soundImage = (ImageView)v.findViewById(R.id.imgSound);
        soundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound();
            }
        });
        soundProgress = (ProgressBar)v.findViewById(R.id.soundProgressBar);
        // Called only after every view is found, because loadRandomWord writes into wordView,
        // descriptionView and bookmarkButton.
        loadRandomWord();
        return v;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent e) {
        // Only the event whose key equals the latest request time ends the progress state. Events
        // from earlier taps are ignored.
        if (lastSoundTime == e.key) {
            if (soundImage != null && soundProgress != null) {
                soundImage.setVisibility(View.VISIBLE);
                soundProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events posted while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
