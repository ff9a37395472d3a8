// Stand-in for ML Kit's on-device translator (not served): no translation model can be had here,
// so every translation fails with "model not available".
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseTranslator {
    private final FirebaseTranslatorOptions options;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        return Tasks.forException(new IllegalStateException("Translation model not available: "
                + FirebaseTranslateLanguage.languageCodeForLanguage(options.source) + "-"
                + FirebaseTranslateLanguage.languageCodeForLanguage(options.target)));
    }
}
