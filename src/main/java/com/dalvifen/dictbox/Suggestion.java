/*
 * Holds a suggested text, its source and alternative texts.
 */
package com.dalvifen.dictbox;

import java.util.List;

public class Suggestion {
    public String  source;
    public String text;
    public List<String> alternatives;
}
