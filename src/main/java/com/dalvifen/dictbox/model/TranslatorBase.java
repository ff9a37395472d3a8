package com.dalvifen.dictbox.model;

/**
 * Common base for translators; subclasses store their type code here.
 */
public class TranslatorBase {
    // Translator type code, set by subclasses
    int type;

}
