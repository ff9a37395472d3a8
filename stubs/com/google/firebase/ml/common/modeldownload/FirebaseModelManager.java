// Stand-in for ML Kit's model manager (not served): no model is ever on this device, so deleting
// one has nothing to remove and succeeds.
package com.google.firebase.ml.common.modeldownload;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;

public class FirebaseModelManager {
    private static final FirebaseModelManager instance = new FirebaseModelManager();

    public static FirebaseModelManager getInstance() {
        return instance;
    }

    public Task<Void> deleteDownloadedModel(FirebaseTranslateRemoteModel model) {
        return Tasks.forResult(null);
    }
}
