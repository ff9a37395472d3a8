/*
 * Plays a word's pronunciation. enqueueDownload resolves a language, records the request as
 * currentSound, hands it to a unique WorkManager job and arms a 5-second timeout. loadSound plays
 * the sound file with a one-stream SoundPool, or falls back to text-to-speech through speakText
 * when no file exists, then clears the timeout and currentSound. If the timeout fires first,
 * finishDownload cancels the job and posts the pending DownloadEvent on the EventBus. One lazily
 * created instance holds the Handler, the SoundPool and the TextToSpeech engine.
 */
package com.dalvifen.dictbox;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import com.dalvifen.dictbox.model.DownloadEvent;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

public class SoundManager implements TextToSpeech.OnInitListener {
    /**
     * Created in the constructor, so it runs timeoutTask on the Looper of the thread that first
     * called getInstance.
     */
    final Handler handler;
    protected static SoundManager instance;

    SoundPool soundPool;
    /**
     * Id of the last loaded sample, 0 before any load. loadSound unloads it before loading the
     * next file, so only one sample stays in the pool.
     */
    int soundId;


    TextToSpeech tts;

    /**
     * Kept as a single instance so that removeCallbacks can cancel the exact Runnable that
     * postDelayed queued.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    private WorkManager workManager = WorkManager.getInstance(DictBoxApp.getInstance().getApplicationContext());

    /**
     * Cancels the unique download job. When cancel is true and a request is pending, it also posts
     * that DownloadEvent to subscribers.
     */
    public void finishDownload(boolean cancel) {
        workManager.cancelUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK");
        if (currentSound != null && cancel) {
            EventBus.getDefault().post(currentSound);
        }
    }

    public void onTimeout() {
        finishDownload(true);
    }

    /**
     * The request awaiting its sound. enqueueDownload sets it and loadSound clears it.
     */
    DownloadEvent currentSound;

    private SoundManager(){
        handler = new Handler();
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); // MAX_STREAMS = 1
        initTts();
    }
    private void initTts(){
        try {
            // The engine is created only when the named package is installed. Otherwise tts stays
            // null and speakText just returns false.
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                tts = new TextToSpeech(DictBoxApp.getInstance()
                        .getApplicationContext(), this, "com.google.android.tts");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The first call must come from a thread with a Looper, because the constructor creates a
     * Handler. The check is not synchronized.
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    /**
     * Sends a browser-like User-Agent header and an Accept-Language header, then copies the
     * response body to outputFile. Both timeouts are in milliseconds, and connection or read
     * failures propagate as IOException.
     */
    public static void downloadFile(URL url, File outputFile, int connectionTimeout, int readTimeout)
            throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(connectionTimeout);
        conn.addRequestProperty("User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        conn.setReadTimeout(readTimeout);
        FileUtils.copyInputStreamToFile(conn.getInputStream(), outputFile);
    }

    /**
     * Sound files live in a sounds folder under the app's files directory. For example, id 42 maps
     * to <files>/sounds/42.
     */
    public static String getSoundPath(String soundId) {
        DictBoxApp.getInstance();
        return DictBoxApp.getFilesDirPath() + "/sounds/" + soundId;

    }

    /**
     * Packs the request, plus the event's dictId, key and extSound, into WorkManager input Data
     * under fixed string keys.
     */
    private Data buildSoundInputData(
            String word,
            String lang,
            String playAfter,
            boolean showLangToast,
            DownloadEvent eventData,
            boolean retryOffline
    ) {
        Data.Builder builder = new Data.Builder();

        builder.putString("SOUND_WORD_KEY", word);
        builder.putString("SOUND_LANG_KEY", lang);
        builder.putString("SOUND_PLAY_AFTER_KEY", playAfter);
        builder.putBoolean("SOUND_SHOW_LANG_TOAST_KEY", showLangToast);
        builder.putBoolean("SOUND_RETRY_OFFLINE_KEY", retryOffline);

        builder.putString("SOUND_DICTID_KEY", eventData.dictId);
        builder.putLong("SOUND_SOUNDID_KEY", eventData.key);
        builder.putBoolean("SOUND_EXTSOUND_KEY", eventData.extSound);

        return builder.build();
    }


    /**
     * When the file exists and play is set, the previous sample is unloaded and the listener is
     * installed before load, so it fires for the new sample. Without a file, TTS is tried only
     * when the language came from the word and both word and lang are non-empty. With play false
     * nothing plays, but the timeout and currentSound are still cleared.
     */
    public void loadSound(final String word, String lang, String soundPath, boolean play, boolean hasLangToast, boolean langByWord) {
        //load sound
        File f = new File(soundPath);
        if (f.exists()) {
            if (play) {
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // The playback rate argument comes from AppSettings.getFontScale().
                        soundPool.play(soundId, 1, 1, 1, 0, AppSettings.getFontScale());
                    }
                });
                if (soundId != 0) {
                    soundPool.unload(soundId);
                }
                soundId = soundPool.load(f.getAbsolutePath(), 1);
            }
        } else {
            //Try use TTS
            if (langByWord && play && lang != null && word != null && word.length() > 0 && lang.length() > 0) {
                speakText(word, lang, true);
            }
        }
        if (play && hasLangToast) {
            Locale loc = new Locale(lang);
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Pronounced in " + loc.getDisplayName(), Toast.LENGTH_SHORT).show();
        }
        // Reaching this point means the download finished, so the pending timeout is cancelled
        // and the next request has nothing left to cancel.
        handler.removeCallbacks(timeoutTask);
        currentSound = null;
    }

    boolean speakText(String word, String lang, boolean showToast) {
        if (tts != null) {
            Locale loc = new Locale(lang);
            // A code longer than two characters is split on the hyphen into language and country.
            // For example, en-US gives Locale("en", "US"), while plain "en" uses the language
            // only.
            if (lang.length() > 2) {
                String[] arr = lang.split("-");
                if (arr.length >= 2) {
                    loc = new Locale(arr[0], arr[1]);
                }
            }
            int result = tts.setLanguage(loc);

            try {
                // From API 21 the current voice's features are checked; on older versions the
                // locale's features are checked. A notInstalled feature shows a toast and returns
                // false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Voice voice = tts.getVoice();
                    if (voice != null) {
                        Set<String> features = voice.getFeatures();
                        if (features != null && features.contains("notInstalled")) {
                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                } else {
                    Set<String> features = tts.getFeatures(loc);
                    if (features != null && features.contains("notInstalled")) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // QUEUE_FLUSH drops any speech still queued. The method returns true once speak is
            // called, whatever code speak returns.
            if (result >= TextToSpeech.LANG_AVAILABLE) {
                try {
                    int code;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.setSpeechRate(AppSettings.getFontScale());
                        code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        tts.setSpeechRate(AppSettings.getFontScale());
                        code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    Log.v("", "code: " + code);
                    return true;
                } catch (Exception ex) {
                    Log.v("", "err");
                }
            } else {
                // The toast appears only when showToast is set. Its text depends on whether the
                // engine package is installed.
                if (showToast) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return false;
    }

    public void enqueueDownload(
            String word,
            String lang,
            String playAfter,
            boolean showLangToast,
            DownloadEvent eventData,
            boolean retryOffline) {

        // A pending request with a different key is marked inactive and posted. One with the same
        // key only has its job cancelled.
        if (currentSound != null) {
            if (currentSound.key != eventData.key) {
                currentSound.active = false;
                finishDownload(true);
            } else {
                finishDownload(false);
            }
        }

        currentSound = eventData;
        boolean langByWord = true;
        // Language lookup order: the given lang, then the word's language, then the better match
        // of "en" and the app language, then "en". langByWord becomes false once the fallback path
        // is taken.
        if (lang == null) {
            lang = DictionaryManager.getInstance().getLanguageOf(word);
        }
        if (lang == null) {
            try {
                String lang2 = DictBoxApp.getInstance().getAppLanguage();
                lang = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en", lang2));
                if (lang == null) {
                    lang = "en";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                lang = "en";
            }
            langByWord = false;
        }
        // A fallback "en" is replaced by the dictionary code from AppSettings.
        if (lang.equals("en") && langByWord == false) {
            lang = AppSettings.getDictionaryCode();
        }

        OneTimeWorkRequest.Builder requestBuilder =
                new OneTimeWorkRequest.Builder(DownloadSoundWorker.class);

        requestBuilder.setInputData(buildSoundInputData(word, lang, playAfter, showLangToast, eventData, retryOffline));
        // REPLACE under one unique name lets a newer request supersede an older one that is still
        // queued or running.
        androidx.work.Operation workOperation = workManager.enqueueUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK",
                ExistingWorkPolicy.REPLACE,
                requestBuilder.addTag("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT")
                        .build());
        Log.d("text", "worker_task:start");

        workOperation
                .getResult();
        // Removing before posting keeps exactly one timeout pending, restarted at 5000 ms for this
        // request.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 5000);
    }


    /**
     * Sets US English on success. On error or an exception it drops the engine, so speakText then
     * returns false.
     */
    @Override
    public void onInit(int status) {

        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception ex) {
            tts = null;
        }
    }
}
