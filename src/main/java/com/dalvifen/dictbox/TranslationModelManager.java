/*
 * Tracks ML Kit translation models in two sets of language ids, one for models on the device and
 * one for downloads in progress, both guarded by the singleton's monitor. reloadModels rebuilds
 * the downloaded set from the device, and downloadModel and translate start downloads. The
 * completion callbacks of those downloads update both sets. Every change ends in notifyChanged,
 * which is called after the lock is released, so a listener may call back into the guarded
 * getters.
 */
package com.dalvifen.dictbox;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of the on-device translation models (ML Kit): which languages are downloaded and
 * which are downloading, starts downloads, and tells its listeners when that changes. Models are
 * named by ML Kit's language ids; languageCodeOf gives the id of a language code (-1: no model).
 */
public class TranslationModelManager {

    /**
     * onModelsChanged follows every change to either set; the other two methods come first, once
     * per finished download, with the ML Kit language id.
     */
    public interface ModelListener {
        void onModelsChanged();

        void onModelDownloaded(int langCode);

        void onModelDownloadFailed(int langCode);
    }

    private static TranslationModelManager instance;
    /**
     * Ids of models known to be on the device; only reloadModels replaces it wholesale.
     */
    private final Set<Integer> downloaded = new HashSet<>();
    /**
     * An id stays here from downloadModel until its success or failure callback, which blocks a
     * second download of the same language.
     */
    private final Set<Integer> downloading = new HashSet<>();
    /**
     * Copy-on-write, so a listener can add or remove listeners while the list is being iterated.
     */
    private final List<ModelListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized TranslationModelManager getInstance() {
        if (instance == null) {
            instance = new TranslationModelManager();
        }
        return instance;
    }

    /**
     * Adding the same listener twice is ignored, so each event reaches it once.
     */
    public void addListener(ModelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }

    /** "en-US" and "zh_CN" become "en" and "zh"; Java's old codes iw, in and nb become he, id, no. */
    public String normalizeLanguage(String code) {
        if (code == null) {
            return null;
        }
        // Only the part before the first "-" or "_" is kept: "pt-BR" becomes "pt" and "zh_CN"
        // becomes "zh".
        String lang = code.toLowerCase(Locale.US).split("[-_]")[0];
        switch (lang) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "nb":
                return "no";
            default:
                return lang;
        }
    }

    public int languageCodeOf(String code) {
        if (code == null) {
            return -1;
        }
        // ML Kit returns null for a code it has no model for, and that becomes -1.
        Integer language = FirebaseTranslateLanguage.languageForLanguageCode(normalizeLanguage(code));
        return language == null ? -1 : language;
    }

    /** Whether ML Kit has a translation model for the language. */
    public boolean isSupported(String code) {
        return languageCodeOf(code) != -1;
    }

    public synchronized boolean isDownloading(int langCode) {
        return downloading.contains(langCode);
    }

    public synchronized boolean isDownloaded(int langCode) {
        return downloaded.contains(langCode);
    }

    /**
     * Both codes must map to a model id and both ids must be in the downloaded set, so an
     * unsupported language gives false.
     */
    public boolean areBothDownloaded(String srcCode, String destCode) {
        int src = languageCodeOf(srcCode);
        int dest = languageCodeOf(destCode);
        return src != -1 && dest != -1 && isDownloaded(src) && isDownloaded(dest);
    }

    /** Reads which models are on the device. */
    public void reloadModels() {
        FirebaseModelManager.getInstance().getDownloadedModels(FirebaseTranslateRemoteModel.class)
                .addOnSuccessListener(new OnSuccessListener<Set<FirebaseTranslateRemoteModel>>() {
                    @Override
                    public void onSuccess(Set<FirebaseTranslateRemoteModel> models) {
                        // The whole set is replaced, so an entry added by deleteModel or a
                        // download before the reload answers can be overwritten.
                        synchronized (TranslationModelManager.this) {
                            downloaded.clear();
                            for (FirebaseTranslateRemoteModel model : models) {
                                downloaded.add(model.getLanguage());
                            }
                        }
                        notifyChanged();
                    }
                });
    }

    public void downloadModel(final int langCode) {
        // The check and the add share one lock, so two calls for one language start one download;
        // -1 is rejected here as well.
        synchronized (this) {
            if (langCode == -1 || downloading.contains(langCode)) {
                return;
            }
            downloading.add(langCode);
        }
        // Listeners hear of the new download before it starts, so they can show that it is in
        // progress.
        notifyChanged();
        FirebaseTranslateRemoteModel model = new FirebaseTranslateRemoteModel.Builder(langCode).build();
        FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder().build();
        FirebaseModelManager.getInstance().download(model, conditions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // The id moves from downloading to downloaded, and the per-language event
                        // fires before the general change event.
                        synchronized (TranslationModelManager.this) {
                            downloading.remove(langCode);
                            downloaded.add(langCode);
                        }
                        for (ModelListener listener : listeners) {
                            listener.onModelDownloaded(langCode);
                        }
                        notifyChanged();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the id only leaves the downloading set, so a later call can
                        // try again.
                        synchronized (TranslationModelManager.this) {
                            downloading.remove(langCode);
                        }
                        for (ModelListener listener : listeners) {
                            listener.onModelDownloadFailed(langCode);
                        }
                        notifyChanged();
                    }
                });
    }

    /** Records that the model was deleted from the device (the callers delete it first). */
    public void deleteModel(int langCode) {
        // Only the downloaded set changes; a download still running for the language is left as it
        // is.
        synchronized (this) {
            downloaded.remove(langCode);
        }
        notifyChanged();
    }

    /** Makes the pair ready for offline translation: downloads whichever model is missing. */
    public void translate(String srcCode, String destCode) {
        // If both codes are "en", the second pass finds the id already in downloading, and
        // downloadModel returns without starting a second download.
        for (String code : new String[]{srcCode, destCode}) {
            int langCode = languageCodeOf(code);
            if (langCode != -1 && !isDownloaded(langCode)) {
                downloadModel(langCode);
            }
        }
    }

    /**
     * It runs on the caller's thread; for the ML Kit callbacks that is the thread the task
     * delivers them on.
     */
    private void notifyChanged() {
        for (ModelListener listener : listeners) {
            listener.onModelsChanged();
        }
    }
}
