/*
 * Pairs a language code with a readable name and sorts by that name. The one-argument constructor
 * derives the name, for example "French" for "fr" when the device locale is English. The
 * two-argument constructor takes the name as given.
 */
package com.dalvifen.dictbox.model;

import java.util.Locale;

public class LanguageItem implements Comparable<LanguageItem> {
    public String code;
    public String displayName;
    public String subtitle = ""; // Default empty subtitle
    /** The row's model state shown by LanguageActivity. */
    public String status = "";

    public LanguageItem(String code) {
        this.code = code;

        Locale savedLocale = Locale.getDefault();
        Locale myLocale = null;

        try {
            myLocale = new Locale(code);
            // new Locale takes the whole string as a language, so "zh_CN" and "zh_TW" are mapped
            // to the predefined Chinese locales to get proper names.
            if (code.equals("zh_CN")) {
                myLocale = Locale.SIMPLIFIED_CHINESE;
            } else if (code.equals("zh_TW")) {
                myLocale = Locale.TRADITIONAL_CHINESE;
            }

            // The default locale is changed only briefly: the name is read in the saved locale,
            // and the saved locale is restored after both the normal and the failure path.
            Locale.setDefault(myLocale);
            this.displayName = Locale.getDefault().getDisplayName(savedLocale);
        } catch (Exception e) {
            this.displayName = "Unknown";
        }

        Locale.setDefault(savedLocale);
    }

    public LanguageItem(String code, String code2) {
        this.code = code;
        this.displayName = code2;
    }

    @Override
    public int compareTo(LanguageItem another) {
        return this.displayName.compareTo(another.displayName);
    }
}
