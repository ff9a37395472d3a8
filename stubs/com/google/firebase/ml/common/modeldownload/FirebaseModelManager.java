// Stand-in for ML Kit's model manager (not served). A translation model is a word table that it
// downloads from modelBaseUrl + the language's code (the model server can't be had; see
// modelserver.ModelServer) into the app's no-backup files, lists the ones there, and deletes them.
// Work runs on one background thread; listeners are called on the main thread.
package com.google.firebase.ml.common.modeldownload;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseModelManager {
    /** The one setting: where models are downloaded from; null means the server can't be reached. */
    public static String modelBaseUrl;
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private static final FirebaseModelManager instance = new FirebaseModelManager();

    public static FirebaseModelManager getInstance() {
        return instance;
    }

    /** The file that holds the language's model. */
    public static File modelFile(int language) {
        File dir = new File(ActivityThread.currentApplication().getNoBackupFilesDir(), "translate_models");
        return new File(dir, FirebaseTranslateLanguage.languageCodeForLanguage(language));
    }

    public Task<Void> deleteDownloadedModel(FirebaseTranslateRemoteModel model) {
        final File file = modelFile(model.getLanguage());
        return Tasks.call(EXECUTOR, () -> {
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not delete " + file);
            }
            return null;
        });
    }

    public Task<Void> download(FirebaseTranslateRemoteModel model, FirebaseModelDownloadConditions conditions) {
        final File file = modelFile(model.getLanguage());
        final String base = modelBaseUrl;
        return Tasks.call(EXECUTOR, () -> {
            if (base == null) {
                throw new IOException("The model server can't be reached");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base + file.getName()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                file.getParentFile().mkdirs();
                File part = new File(file.getPath() + ".part");
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        return Tasks.call(EXECUTOR, () -> {
            Set<T> models = new LinkedHashSet<>();
            for (int language : FirebaseTranslateLanguage.getAllLanguages()) {
                if (modelFile(language).exists()) {
                    models.add((T) new FirebaseTranslateRemoteModel.Builder(language).build());
                }
            }
            return models;
        });
    }
}
