// Stand-in for ML Kit's on-device translator (not served): translates word by word through
// English with the word tables of the two downloaded models (see FirebaseModelManager); a word
// that a table lacks stays as it is, and a missing model fails the translation.
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseTranslator {
    private final FirebaseTranslatorOptions options;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(final String text) {
        return Tasks.call(FirebaseModelManager.EXECUTOR, () -> {
            Map<String, String> toEnglish = table(options.source, true);
            Map<String, String> fromEnglish = table(options.target, false);
            StringBuilder out = new StringBuilder();
            for (String word : text.trim().split("\\s+")) {
                String english = toEnglish.get(word.toLowerCase(Locale.ROOT));
                String translated = english == null ? null : fromEnglish.get(english);
                out.append(out.length() > 0 ? " " : "").append(translated == null ? word : translated);
            }
            return out.toString();
        });
    }

    /** The model's lines "english<TAB>word", keyed by the word (reversed) or by the English one. */
    private static Map<String, String> table(int language, boolean reversed) throws IOException {
        File file = FirebaseModelManager.modelFile(language);
        if (!file.exists()) {
            throw new IllegalStateException("Translation model not downloaded: "
                    + FirebaseTranslateLanguage.languageCodeForLanguage(language));
        }
        Map<String, String> table = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] pair = line.split("\t");
            if (pair.length == 2) {
                table.put(reversed ? pair[1].toLowerCase(Locale.ROOT) : pair[0], pair[reversed ? 0 : 1]);
            }
        }
        return table;
    }
}
