/*
 * Stand-in for Firebase ML Kit's model manager (firebase-ml-common), which no registry serves.
 * No model can be downloaded here, so every request fails as it would with the model service out
 * of reach.
 */
package com.google.firebase.ml.common.modeldownload;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseModelManager {
    private static final FirebaseModelManager instance = new FirebaseModelManager();

    public static FirebaseModelManager getInstance() {
        return instance;
    }

    public Task<Void> deleteDownloadedModel(FirebaseRemoteModel model) {
        return Tasks.forException(new Exception("ML Kit models are not available"));
    }
}
