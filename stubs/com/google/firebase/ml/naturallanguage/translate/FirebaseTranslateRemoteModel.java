/* Stand-in for Firebase ML Kit's translation model handle: see FirebaseModelManager. */
package com.google.firebase.ml.naturallanguage.translate;

import com.google.firebase.ml.common.modeldownload.FirebaseRemoteModel;

public class FirebaseTranslateRemoteModel extends FirebaseRemoteModel {
    private final int language;

    FirebaseTranslateRemoteModel(int language) {
        this.language = language;
    }

    public static class Builder {
        private final int language;

        public Builder(int language) {
            this.language = language;
        }

        public FirebaseTranslateRemoteModel build() {
            return new FirebaseTranslateRemoteModel(language);
        }
    }
}
