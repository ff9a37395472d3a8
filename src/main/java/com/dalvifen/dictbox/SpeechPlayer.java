/*
 * Pronounces words either through the Google text-to-speech engine or by downloading an audio clip
 * into a per-language cache under the app's files folder and playing it with SoundPool. speakWord
 * first works out the language, then picks the order. In automatic sort mode with a high-speed
 * connection it downloads first and lets SoundLoadTask fall back to speech; otherwise it tries
 * speech first and downloads only if that fails. Every path past the language check posts a
 * DownloadEvent carrying the caller's requestId. The single shared instance owns the TTS engine,
 * the SoundPool, the last loaded sound id and the language toast, and SoundLoadTask callbacks use
 * all of these too.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.dalvifen.dictbox.model.DownloadEvent;

public class SpeechPlayer implements TextToSpeech.OnInitListener {
    /**
     * Created on the first getInstance call. The constructor starts TTS initialisation, which
     * completes later in onInit.
     */
    private static SpeechPlayer instance;
    /**
     * Stays null when the Google engine package is missing, when construction throws, or after
     * onInit reports an error. speakWithTts then returns false, which sends playback to the
     * download path.
     */
    TextToSpeech tts;
    /**
     * Plays one stream at a time. onPostExecute unloads the previous clip before loading the next,
     * so at most one sample stays loaded.
     */
    SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    /**
     * Id of the clip currently loaded in soundPool; 0 means there is nothing to unload.
     */
    int lastSoundId = 0;


    /**
     * Kept so that each new language toast cancels the one still showing instead of queueing
     * behind it.
     */
    Toast toast;

    private SpeechPlayer() {


        initTts();
    }

    public static SpeechPlayer getInstance() {
        if (instance == null)
            instance = new SpeechPlayer();
        return instance;
    }

    private void initTts() {
        try {

            // The engine is bound by package name, so no other installed TTS engine is used. This
            // object receives the onInit callback.
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext()))
                this.tts = new TextToSpeech(DictBoxApp.getInstance().getApplicationContext(), this, "com.google.android.tts");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Timeouts are in milliseconds, and SoundLoadTask passes 3000 for both. A failed copy deletes
     * the partial file before rethrowing, so the cache only holds complete downloads and a later
     * exists() check never mistakes a broken file for a cache hit.
     */
    public void downloadFile(URL url, File outputFile, int conTimeout, int readTimeout) throws IOException {
        URLConnection uc = url.openConnection();
        uc.setConnectTimeout(conTimeout);
        uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
        uc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        uc.setReadTimeout(readTimeout);
        try {
            FileUtils.copyInputStreamToFile(uc.getInputStream(), outputFile);
        } catch (IOException e) {
            outputFile.delete();
            throw e;
        }
    }


    /**
     * Compares canonical paths with a separator appended to the folder. This way /f/sounds/en does
     * not match a sibling /f/sounds/en2, and a word such as ../x that resolves outside the folder
     * gives false. An empty word, whose path equals the folder itself, also gives false, and path
     * resolution errors count as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes every language's cache at once. SoundLoadTask's mkdirs recreates a language folder
     * on its next download, and a delete error is only printed.
     */
    public void clearSoundCache() {
        DictBoxApp.getInstance();
        String dirStr = DictBoxApp.getFilesDirPath() + "/sounds/";
        File folderObj = new File(dirStr);
        try {
            FileUtils.deleteDirectory(folderObj);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getSoundDirFor(String language) {
        DictBoxApp.getInstance();
        return DictBoxApp.getFilesDirPath() + "/sounds/" + language;
    }

    /**
     * Returns the folder size formatted by Formatter for the given context, or the "0MB" default
     * if measuring throws, for instance when the folder does not exist yet.
     */
    public String getSoundCacheSize(Context context) {
        String sizeStr = "0MB";
        try {
            DictBoxApp.getInstance();
            String dirStr = DictBoxApp.getFilesDirPath() + "/sounds/";
            File folderObj = new File(dirStr);
            sizeStr = Formatter.formatShortFileSize(context, FileUtils.sizeOfDirectory(folderObj));
        } catch (Exception e) {

        }
        return sizeStr;
    }

    /**
     * Passes a null language so that speakWord detects it from the word, and always asks for
     * immediate playback.
     */
    public void speak(String word, boolean autoPlay, long requestId) {
        this.speakWord(word, null, true, autoPlay, requestId);
    }

    // return true if play with tts is successfull
    boolean speakWithTts(String word, String language, boolean isManualPlay, long requestId) {
        if (this.tts == null)
            return false;

        // A tag longer than two characters is split on '-'. For example, "en-US" becomes
        // Locale("en", "US"), while "en" stays Locale("en"); only the first two parts are used.
        Locale locale = new Locale(language);
        if (language.length() > 2) {
            String[] s = language.split("-");
            if (s.length >= 2) {
                String first = s[0];
                String second = s[1];
                locale = new Locale(first, second);
            }
        }
        // Negative results are TextToSpeech's missing-data and not-supported codes. The result is
        // held until after the voice check below.
        int result = this.tts.setLanguage(locale);
        try {

            // A voice or locale whose features include "notInstalled" has no local data, so the
            // user is told and false is returned before speaking. Exceptions thrown by this check
            // are only printed, and speaking still goes ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Voice voice = this.tts.getVoice();
                if (voice != null) {
                    Set<String> features = voice.getFeatures();

                    if (features != null && features.contains("notInstalled")) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }

                }

            } else {
                Set<String> features = this.tts.getFeatures(locale);

                if (features != null && features.contains("notInstalled")) {
                    Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The speech rate comes from AppSettings.getFontScale(), and QUEUE_FLUSH drops anything
        // still being spoken. True is returned once speak() returns without throwing, whatever
        // code it gave.
        if (result >= 0) {
            try {
                int code = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.tts.setSpeechRate(AppSettings.getFontScale());
                    code = this.tts.speak(word, TextToSpeech.QUEUE_FLUSH, (Bundle) null, (String) null);
                } else {
                    this.tts.setSpeechRate(AppSettings.getFontScale());
                    code = this.tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
                }
                Log.v("", "code: " + code);
                return true;
            } catch (Exception e) {
                Log.v("", "err");
            }
        } else if (isManualPlay) {
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext()))
                Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();

        }

        return false;
    }

    public void speakWord(String word, String language, boolean isSpeakNow, boolean autoPlay, long requestId) {
        // The language falls back in this order: the argument, DictionaryManager's guess for the
        // word, the better match between English and the app language, then plain "en" with the
        // toast unsilenced. For example, a null argument with no dictionary guess and a bestMatch
        // that throws or returns null ends at "en".
        String realLanguage = language;

        // the language toast stays hidden unless the language had to fall back to English
        String silentStr = "true";
        if (realLanguage == null) {
            realLanguage = DictionaryManager.getInstance().getLanguageOf(word);
        }
        if (realLanguage == null) {


            try {
                String lang = DictBoxApp.getInstance().getAppLanguage();
                realLanguage = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en", lang));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (realLanguage == null) {
                realLanguage = "en";
                silentStr = "false";
            }

        }
        // English, whether given or chosen, is replaced by AppSettings.getDictionaryCode(), which
        // may return null and stop the method below.
        if (realLanguage.equals("en")) {
            realLanguage = AppSettings.getDictionaryCode();
        }


        // Automatic playback also shows the language toast once the clip plays.
        if (autoPlay) {
            silentStr = "false";
        }



        // Returning here posts no DownloadEvent for this requestId.
        if (realLanguage == null)
            return;


        // Automatic sort mode prefers downloaded audio when AppSettings reports a high-speed
        // connection. A connectivity check that throws counts as offline.
        if (AppSettings.isAutomaticSortMode()) {
            boolean isNetworkAvailable;
            try {
                isNetworkAvailable = AppSettings.isHighSpeedConnected(DictBoxApp.getInstance().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                isNetworkAvailable = false;
            }
            if (isNetworkAvailable) {
                // The parameter order matches doInBackground: word, language, play-when-loaded,
                // silent, online fallback. Here the last flag is true, so a failed download still
                // tries speech.
                AppSettings.executeOnThreadPool(new SoundLoadTask(requestId), new String[]{word, realLanguage, isSpeakNow ? "true" : "false", silentStr, "true"});
            } else {

                speakWithTts(word, realLanguage, true, requestId);

                // No task runs on this path, so the event is posted directly after the speech
                // attempt, whatever its outcome.
                EventBus.getDefault().post(new DownloadEvent(requestId));
            }
        } else {


            if (!speakWithTts(word, realLanguage, true, requestId)) {
                // The fallback flag is false because speech has already failed for this language.
                AppSettings.executeOnThreadPool(new SoundLoadTask(requestId), new String[]{word, realLanguage, isSpeakNow ? "true" : "false", silentStr, "false"});
            } else {

                EventBus.getDefault().post(new DownloadEvent(requestId));
            }


        }
    }


    @Override
    public void onInit(int status) {
        try {


            // SUCCESS sets a default US English locale. ERROR or any exception drops the engine so
            // later calls use downloads, and other statuses leave tts unchanged.
            if (status == TextToSpeech.SUCCESS) {
                if (this.tts != null) {
                    this.tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                this.tts = null;
            }
        } catch (Exception e) {
            this.tts = null;
        }

    }

    /**
     * Runs the download on a worker thread and plays the result on the main thread in
     * onPostExecute. As an inner class it shares the outer soundPool, lastSoundId and toast, and
     * it reuses getSoundDirFor and speakWithTts.
     */
    public class SoundLoadTask extends AsyncTask<String, Void, File> {
        volatile String word = null;
        // en-US
        String language = null;
        boolean playWhenLoaded = false;
        /**
         * Sample id returned by soundPool.load; the load-complete listener reads it to choose the
         * clip to play.
         */
        int soundId;

        boolean silent;

        /**
         * When true, a missing clip in automatic sort mode makes onPostExecute try speech instead.
         */
        boolean useOnlineFallback = false;

        public SoundLoadTask(long requestId) {
            this.requestId = requestId;
        }

        long requestId = 0;

        @Override
        protected File doInBackground(String... params) {
            // Expects exactly five string parameters in the order speakWord sets; the booleans
            // arrive as "true" or "false" text.
            this.word = params[0];
            this.language = params[1];
            this.playWhenLoaded = Boolean.parseBoolean(params[2]);
            this.silent = Boolean.parseBoolean(params[3]);
            this.useOnlineFallback = Boolean.parseBoolean(params[4]);
            String baseUrl = null;
            String dirStr = getSoundDirFor(language);

            File baseDir = new File(dirStr);
            baseDir.mkdirs();

            // The raw word is the cache file name inside the language folder. An existing file is
            // a cache hit that skips all network use, and a name that resolves outside the folder
            // skips downloading.
            final File mpFile = new File(dirStr + "/" + this.word);
            final boolean inSoundDir = isInsideDir(baseDir, mpFile);
            if (inSoundDir && mpFile.exists() == false) {

                // Tries each template in this language's config array in turn, replacing __WORD__
                // with the URI-encoded word. With three templates where the first two fail, index
                // goes 0, 1, 2 and a success on the third breaks out; if the third also fails,
                // index equals length - 1 and the loop ends. A missing array leaves array null and
                // ends the loop after one pass.
                int index = 0;
                while (true) {
                    JSONArray array = null;
                    try {
                        JSONObject appConfig = DictBoxApp.getSettingsJson();

                        array = appConfig.getJSONObject(Constants.appConfigKey).getJSONObject("sound_urls_and_langs").getJSONArray(language);

                        baseUrl = array.getString(index);
                        String realUrl = baseUrl.replace("__WORD__", Uri.encode(word));

                        URL url = new URL(realUrl);
                        downloadFile(url, mpFile, 3000, 3000);

                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (array != null && index < array.length() - 1) {
                            index++;
                            continue;

                        }
                    }
                    break;

                }


            }

            // This second stage runs only when no language-specific template produced a file. It
            // uses one general template with both __LANG__ and __WORD__ filled in.
            if (inSoundDir && mpFile.exists() == false) {

                try {


                    JSONObject appConfig = DictBoxApp.getSettingsJson();

                    JSONObject obj = appConfig.getJSONObject(Constants.appConfigKey).getJSONObject("general-sound-url-and-langs");
                    baseUrl = (String) obj.get("url");
                    String realUrl = baseUrl.replace("__LANG__", language).replace("__WORD__", Uri.encode(word));

                    URL url = new URL(realUrl);
                    downloadFile(url, mpFile, 3000, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returned even when no download worked; onPostExecute decides what to do by checking
            // exists().
            return mpFile;
        }

        @Override
        protected void onPostExecute(File mpFile) {
            super.onPostExecute(mpFile);

            boolean playSuccess = false;

            // Posted first, before any playback or fallback, so listeners see the end of the load
            // whatever happens next.
            EventBus.getDefault().post(new DownloadEvent(requestId));


            if (mpFile.exists()) {

                if (playWhenLoaded) {
                    // The listener is set before load so it catches this load's completion. It
                    // plays the task's soundId at full volume, priority 1, with no loop, at the
                    // AppSettings.getFontScale() rate.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status) {

                            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, AppSettings.getFontScale());
                        }
                    });

                    if (lastSoundId != 0)
                        soundPool.unload(lastSoundId);
                    soundId = soundPool.load(mpFile.getAbsolutePath(), 1);
                    lastSoundId = soundId;
                    playSuccess = true;

                }

            } else if (AppSettings.isAutomaticSortMode()) {
                if (this.language != null && this.word != null) {
                    if (useOnlineFallback) {
                        playSuccess = speakWithTts(this.word, this.language, true, -1);
                    }
                }
            }
            // The toast shows the language's display name; for example, "en-US" gives Locale("en",
            // "US"), shown as English (United States) in an English UI. It appears only when not
            // silent, when playback was requested, and when a clip load or speech actually
            // started.
            if (silent == false && playWhenLoaded && playSuccess) {
                Locale locale = new Locale(language);
                if (this.language != null && this.language.length() > 2) {
                    String[] s = language.split("-");
                    if (s.length >= 2) {
                        String first = s[0];
                        String second = s[1];
                        locale = new Locale(first, second);
                    }
                }
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), locale.getDisplayName(), Toast.LENGTH_SHORT);
                toast.show();
            }


        }
    }

}
