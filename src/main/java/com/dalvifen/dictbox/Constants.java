/*
 * Holds app-wide constants: preference and bundle keys, notification and event names, font size
 * bounds, locale tags and base addresses for web services. Most fields are public static but not
 * final, so any code can reassign them at run time. SpeechPlayer reads appConfigKey to find its
 * section of the settings JSON. WebLookupService builds its request addresses from the service
 * base fields.
 */
package com.dalvifen.dictbox;

public class Constants {
    public static String logTag = "DBTAG";
    /**
     * Name of the object inside DictBoxApp.getSettingsJson() where SoundLoadTask looks up its
     * sound URL templates, both the per-language arrays and the general template.
     */
    public static String appConfigKey = "app-config";
    public static String admobBannerId = "and-admob-banner";
    /**
     * Fifteen characters: the two path separators, five control characters (newline, carriage
     * return, tab, NUL and form feed), and eight punctuation marks: backtick, ?, *, <, >, |,
     * double quote and colon.
     */
    public static final char[] invalidFilenameChars = new char[]{
            '/',
            '\n',
            '\r',
            '\t',
            '\0',
            '\f',
            '`',
            '?',
            '*',
            '\\',
            '<',
            '>',
            '|',
            '\"',
            ':'
    };

    /**
     * Expands to "( ✓ )", the check mark U+2713 with one space on each side inside parentheses.
     */
    public static final String checkMarkText = "( " + Character.toString('\u2713') + " )";
    public static String wordListChangedNotification = "NotificationWordListChanged";

    public static String prepareForSavingNotification = "NotificationPrepareForSaving";

    public static String creationDateKey = "creation-date";

    public static String wordListIndexKey = "WORDLISTINDEX";

    public static String wordListTransIndexKey = "WORDLIST_TRANS_INDEX";


    public static String onlineDictIndexKey = "ONLINE_DICT_INDEX";

    public static String wordListNotificationKey = "WORDLISTNOTIFICATION";

    public static String scrollIndexKey = "SCROLLINDEX";

    public static String sortByKey = "SORTBY";

    public static String wordSelectedKey = "WORDSELECTED";

    public static String myTranslatorKey = "MY_TRANSLATOR";

    public static String imageUrlPathKey = "IMAGE_URL_PATH";
    /**
     * The default of 14 lies inside the 10 to 30 range. Nothing here enforces that, so keep it
     * true when editing any of the three values.
     */
    public static int minFontSize = 10;
    public static String fontSizeKey = "keyFontSize";
    public static int maxFontSize = 30;
    public static int defaultFontSize = 14;
    public static String defaultFontSizeKey = "KeyDefaultFontSize";
    public static String soundSpeedRateKey = "keySoundSpeedRate";
    public static String askedToInstallMoreDictsKey = "KEY_ASKED_TO_INSTALL_MORE_DICTS";

    public static String liveTranslationEnabledKey = "KEY_LIVE_TRANSLATION_ENABLED";
    public static String showLiveTranslationOneStepKey = "KEY_SHOW_LIVE_TRANSLATION_ONE_STEP";
    public static String askedLiveTranslationKey = "KEY_ASKED_LIVE_TRANSLATION";
    public static String showServiceFloatingKey = "KEY_SHOW_SERVICE_FLOATING";
    public static String stopServiceFloatingByUserKey = "KEY_STOP_SERVICE_FLOATING_BY_USER";

    public static String wordOverlayEnabledKey = "KEY_WORD_OVERLAY_ENABLED";
    public static String defaultWordlistOverlayTitleKey = "KEY_DEFAULT_WORDLIST_OVERLAY_TITLE";
    public static String defaultWordlistOverlayFilenameKey = "KEY_DEFAULT_WORDLIST__OVERLAY_FILENAME";
    public static String voiceLangDetectionKey = "KEY_VOICE_LANG_DETECTION";

    public static String reminderStartHourKey = "KEY_REMINDER_START_H_TIME";
    public static String reminderStartMinuteKey = "KEY_REMINDER_START_M_TIME";

    public static String reminderEndHourKey = "KEY_REMINDER_END_H_TIME";
    public static String reminderEndMinuteKey = "KEY_REMINDER_END_M_TIME";
    /**
     * Takes one %s for String.format, which fills the id query parameter.
     */
    public static String playStoreUrlFormat = "http://play.google.com/store/apps/details?id=%s";
    public static boolean enabledFlag = true;
    public static String offlineSoundFirstKey = "KEY_OFFLINE_SOUND_FIRST";
    public static String soundExtClickSoundKey = "KEY_SOUND_EXT_CLICK_SOUND";
    public static String dictIdSoundKey = "KEY_DICT_ID_SOUND";
    public static String googleDriveExportIdKey = "KEY_GOOGLE_DRIVE_EXPORT_ID";
    public static String finishedInstallDictsFromAssetsKey = "KEY_FINISHED_INSTALL_DICTS_FROM_ASSETS_2";


    public static String disabledAutoPronounceKey = "KEY_DISABLED_AUTO_PRONOUNCE";
    public static String disabledWordSuggestionsKey = "KEY_DISABLED_WORD_SUGGESTIONS";
    public static String disabledAutoClipboardLookupKey = "KEY_DISABLED_AUTO_CLIPBOARD_LOOKUP";
    public static String disabledThreeGImageSearchKey = "KEY_DISABLED_THREE_G_IMAGE_SEARCH";
    public static String disabledShowPreviewDefinitionKey = "KEY_DISABLED_SHOW_PREVIEW_DEFINITION";
    public static String disabledQuickTranslateNotificationKey = "KEY_DISABLED_QUICK_TRANSLATE_NOTIFICATION";
    public static String accentKey = "KEY_ACCENT";
    /**
     * Language-region tags in the same hyphenated shape that SpeechPlayer splits on '-' to build a
     * Locale.
     */
    public static String defaultUsLocale = "en-US";
    public static String defaultGbLocale = "en-GB";
    public static String themeKey = "KEY_THEME";

    public static String onlineDictDataKey = "online-dict-data";
    public static String googleEmailKey = "google-email";
    public static String googleNameKey = "google-name";
    public static String autoSyncEnabledKey = "KeyAutoSyncEnabled";
    public static String addedLocalWordsForFirstSyncKey = "KeyAddedLocalWordsForFirstSync";
    public static String apiBaseUrl = "https://dictbox-server.example";
    /**
     * These base addresses have no trailing slash. WebLookupService appends paths beginning with
     * '/' to urbanDictionaryUrl, googleTranslateUrl and the formatted wikipediaUrl.
     */
    public static String urbanDictionaryUrl = "http://api.urbandictionary.com";
    /** %s is the language edition. */
    public static String wikipediaUrl = "https://%s.wikipedia.org";
    public static String googleTranslateUrl = "https://clients4.google.com";
    public static String quickSearchKey = "KEY_QUICK_SEARCH";
    public static String startFloatingKey = "KEY_START_FLOATING";
    public static String searchFlagKey = "KEY_SEARCH_FLAG";
    public static String extraTextKey = "extra-text";
    public static String extraFlagKey = "extra-flag";
    public static String hiddenDictsChangedEvent = "NotificationHiddenDictsChanged";
    public static String addAction = "add";
    public static String removeAction = "remove";
}
