// Stand-in for ML Kit's model manager (not served): no model is ever on this device and the model
// server can't be reached, so downloads fail, none is listed, and deleting one succeeds.
package com.google.firebase.ml.common.modeldownload;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;

import java.util.Collections;
import java.util.Set;

public class FirebaseModelManager {
    private static final FirebaseModelManager instance = new FirebaseModelManager();

    public static FirebaseModelManager getInstance() {
        return instance;
    }

    public Task<Void> deleteDownloadedModel(FirebaseTranslateRemoteModel model) {
        return Tasks.forResult(null);
    }

    public Task<Void> download(FirebaseTranslateRemoteModel model, FirebaseModelDownloadConditions conditions) {
        return Tasks.forException(new Exception("Model download is not available"));
    }

    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        return Tasks.forResult(Collections.<T>emptySet());
    }
}
