package com.dalvifen.dictbox;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;

/**
 * Downloads the sound of a word that SoundManager.enqueueDownload asked for into
 * sounds/<lang>/<word>: first from the language's own URL templates in the app settings
 * (sound_urls_and_langs, __WORD__), then from the general one (__WORD__, __LANG__). Its output is
 * the request's data, with the file's path and whether it was cached already, which
 * MainActivity's observer hands to SoundManager.loadSound to play it (or to speak it when the
 * file is missing).
 */
public class DownloadSoundWorker extends Worker {

    public DownloadSoundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String word = input.getString("SOUND_WORD_KEY");
        String lang = input.getString("SOUND_LANG_KEY");
        File dir = new File(SoundManager.getSoundPath(lang));
        File file = new File(SoundManager.getSoundPath(lang + "/" + word));
        boolean existing = file.exists();
        if (!existing && isInside(dir, file)) {
            dir.mkdirs();
            download(word, lang, file);
        }
        Data output = new Data.Builder()
                .putAll(input)
                .putString("SOUND_FILEPATH_KEY", file.getAbsolutePath())
                .putBoolean("SOUND_FILE_EXISTING_KEY", existing)
                .putBoolean("SOUND_PLAY_AFTER_KEY", Boolean.parseBoolean(input.getString("SOUND_PLAY_AFTER_KEY")))
                .build();
        return file.exists() ? Result.success(output) : Result.failure(output);
    }

    private static boolean isInside(File dir, File file) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /** Tries each template in turn until one gives the file. */
    private static void download(String word, String lang, File file) {
        JSONObject config = DictBoxApp.getSettingsJson().optJSONObject(Constants.appConfigKey);
        if (config == null) {
            return;
        }
        String encoded = Uri.encode(word);
        JSONObject byLang = config.optJSONObject("sound_urls_and_langs");
        JSONArray templates = byLang != null ? byLang.optJSONArray(lang) : null;
        for (int i = 0; templates != null && i < templates.length() && !file.exists(); i++) {
            fetch(templates.optString(i).replace("__WORD__", encoded), file);
        }
        JSONObject general = config.optJSONObject("general-sound-url-and-langs");
        if (!file.exists() && general != null && general.has("url")) {
            fetch(general.optString("url").replace("__LANG__", lang).replace("__WORD__", encoded), file);
        }
    }

    private static void fetch(String url, File file) {
        try {
            SoundManager.downloadFile(new URL(url), file, 3000, 3000);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }
}
