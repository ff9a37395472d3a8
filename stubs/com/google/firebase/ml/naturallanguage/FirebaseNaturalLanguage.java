// Stand-in for ML Kit's on-device translation entry point (com.google.firebase:firebase-ml-natural-
// language, not served).
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

public class FirebaseNaturalLanguage {
    private static final FirebaseNaturalLanguage instance = new FirebaseNaturalLanguage();

    public static FirebaseNaturalLanguage getInstance() {
        return instance;
    }

    public FirebaseTranslator getTranslator(FirebaseTranslatorOptions options) {
        return new FirebaseTranslator(options);
    }
}
