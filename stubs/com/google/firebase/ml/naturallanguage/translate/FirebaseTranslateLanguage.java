/*
 * Stand-in for Firebase ML Kit's table of translation languages (firebase-ml-natural-language-
 * translate-model), which no registry serves: a language id is the index of its code below.
 */
package com.google.firebase.ml.naturallanguage.translate;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseTranslateLanguage {
    private static final String[] CODES = ("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl"
            + " gu he hi hr ht hu id is it ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw"
            + " ta te th tl tr uk ur vi zh").split(" ");

    public static Set<Integer> getAllLanguages() {
        Set<Integer> all = new LinkedHashSet<>();
        for (int i = 0; i < CODES.length; i++)
            all.add(i);
        return all;
    }

    public static String languageCodeForLanguage(int language) {
        return language >= 0 && language < CODES.length ? CODES[language] : "";
    }
}
