// Stand-in for ML Kit's translator options (not served): the source and target language ids.
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {
    final int source;
    final int target;

    FirebaseTranslatorOptions(int source, int target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private int source;
        private int target;

        public Builder setSourceLanguage(int language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(int language) {
            target = language;
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return new FirebaseTranslatorOptions(source, target);
        }
    }
}
