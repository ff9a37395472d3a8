// Stand-in for ML Kit's translation language ids (not served): the id of a language is its place
// in this list of codes (English is 11, as the app expects).
package com.google.firebase.ml.naturallanguage.translate;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseTranslateLanguage {
    private static final List<String> CODES = Arrays.asList(("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl"
            + " gu he hi hr ht hu id is it ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr"
            + " uk ur vi zh").split(" "));

    /** Null for a language with no model. */
    public static Integer languageForLanguageCode(String code) {
        int id = CODES.indexOf(code);
        return id < 0 ? null : id;
    }

    public static String languageCodeForLanguage(int language) {
        return language >= 0 && language < CODES.size() ? CODES.get(language) : null;
    }

    public static Set<Integer> getAllLanguages() {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int i = 0; i < CODES.size(); i++) ids.add(i);
        return ids;
    }
}
