/*
 * Translates text on the device with the Firebase ML Kit translator, and only when
 * TranslationModelManager reports both language models as downloaded. It reuses the status,
 * listener, context and mode fields of GoogleTranslator. translate normalizes both codes, then
 * either fails at once with onError or marks the status as running, calls onStart2 and starts an
 * asynchronous translation. Its success or failure callback sets the final status and notifies the
 * listener.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvifen.dictbox.TranslationModelManager;
import com.dalvifen.idictboxfa.R;

public class OfflineTranslator extends GoogleTranslator {

    public OfflineTranslator(Context _context) {
        super(_context);
        // Every listener callback passes this 9, so receivers can tell which engine answered;
        // initStatus uses the same id.
        this.mode = 9;
    }

    @Override
    void initStatus() {
        // The status gets this engine's label, its id 9 and the Firebase icon.
        status = new TranslationStatus("مترجم آفلاین", 9, R.drawable.ic_icon_firebase);
    }

    @Override
    public void translate(final String text, String srcCode, String destCode) {
        // Normalize language codes
        srcCode = TranslationModelManager.getInstance().normalizeLanguage(srcCode);
        destCode = TranslationModelManager.getInstance().normalizeLanguage(destCode);

        // Check if both models are downloaded
        if (!TranslationModelManager.getInstance().areBothDownloaded(srcCode, destCode)) {
            // On this path the outcome is set to 2 but state is left as it was, and onStart2 is
            // never called, so the listener sees onError alone.
            status.outcome = 2;
            status.message = context.getString(R.string.msg_translate_fail);
            if (listener != null) {
                listener.onError(mode);
            }
            return;
        }

        // Get Firebase language codes
        int srcLang = com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage.languageForLanguageCode(srcCode);
        int destLang = com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage.languageForLanguageCode(destCode);

        // Create translator
        com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions options =
                new com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions.Builder()
                        .setSourceLanguage(srcLang)
                        .setTargetLanguage(destLang)
                        .build();

        final com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator translator =
                com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage.getInstance().getTranslator(options);

        // Translate
        status.state = 2;
        if (listener != null) {
            listener.onStart2(mode);
        }
        
        // translate returns before the result arrives; a new Firebase translator is built for
        // every call and not kept.
        translator.translate(text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@NonNull String translatedText) {
                        status.state = 1;
                        status.outcome = 1;
                        status.message = translatedText;
                        if (listener != null) {
                            listener.onResult(mode, translatedText, true);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        status.state = 1;
                        status.outcome = 2;
                        status.message = context.getString(R.string.msg_translate_fail);
                        if (listener != null) {
                            listener.onError(mode);
                        }
                    }
                });
    }

    /**
     * Applies the same check that translate makes first, so a caller can test a language pair
     * before asking for a translation.
     */
    public boolean isSupported(String srcCode, String destCode) {
        // Normalize language codes
        srcCode = TranslationModelManager.getInstance().normalizeLanguage(srcCode);
        destCode = TranslationModelManager.getInstance().normalizeLanguage(destCode);

        // Only support if both models are downloaded
        return TranslationModelManager.getInstance().areBothDownloaded(srcCode, destCode);
    }
}
