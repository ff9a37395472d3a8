/*
 * Plain data holder with three public String fields and no behavior.
 */
package com.dalvifen.dictbox;

public class WordEntry2 {
    public String headword;
    public String phonetic;
    public String definition;
}
