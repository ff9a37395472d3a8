// Stand-in for ML Kit's downloadable translation model handle (not served).
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslateRemoteModel {
    final int language;

    FirebaseTranslateRemoteModel(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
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
