/*
 * Provides null-tolerant blank and empty checks, and a multi-string replace that walks the text
 * left to right, at each step replacing the earliest occurrence among all search strings,
 * optionally repeating the whole pass on its own output.
 */
package app.vast;

public final class StringUtils {

    /**
     * A single pass with no repeat: output is not rescanned, so searching {"a","b"} with {"b","c"}
     * turns "ab" into "bc".
     */
    public static String replaceEach(final String text, final String[] searchList, final String[] replacementList) {
        return replaceEachRecursive(text, searchList, replacementList, false, 0);
    }

    /**
     * Returns text unchanged on null or empty inputs but throws when the two arrays differ in
     * length; null or empty search strings and null replacements are skipped.
     */
    public static String replaceEachRecursive(final String text, final String[] searchList, final String[] replacementList, final boolean repeat, final int timeToLive) {

        if (text == null || text.isEmpty() || searchList == null || searchList.length == 0 || replacementList == null || replacementList.length == 0) {
            return text;
        }

        // Each repeat lowers timeToLive; {"a"} to {"aa"} keeps growing the text, so with
        // timeToLive 1 two passes run and the third call throws here.
        if (timeToLive < 0) {
            throw new IllegalStateException("Aborting to protect against StackOverflowError - " +
                    "output of one loop is the input of another");
        }

        final int searchLength = searchList.length;
        final int replacementLength = replacementList.length;

        if (searchLength != replacementLength) {
            throw new IllegalArgumentException("Search and Replace array lengths don't match: "+ searchLength + " vs "+ replacementLength);
        }

        // Marks search strings with no occurrence at or after the current position, so later scans
        // skip them.
        final boolean[] noMoreMatchesForReplIndex = new boolean[searchLength];

        int textIndex = -1;
        int replaceIndex = -1;
        int tempIndex = -1;

        for (int i = 0; i < searchLength; i++) {
            if (noMoreMatchesForReplIndex[i] || searchList[i] == null || searchList[i].isEmpty() || replacementList[i] == null) {
                continue;
            }
            tempIndex = text.indexOf(searchList[i]);


            if (tempIndex == -1) {
                noMoreMatchesForReplIndex[i] = true;
            } else {
                // Strict less-than means a tie goes to the lower array index: searching {"a","ab"}
                // in "abc" picks "a" at 0.
                if (textIndex == -1 || tempIndex < textIndex) {
                    textIndex = tempIndex;
                    replaceIndex = i;
                }
            }
        }

        if (textIndex == -1) {
            return text;
        }

        int start = 0;

        int increase = 0;

        for (int i = 0; i < searchList.length; i++) {
            if (searchList[i] == null || replacementList[i] == null) {
                continue;
            }
            final int greater = replacementList[i].length() - searchList[i].length();
            if (greater > 0) {
                increase += 3 * greater;
            }
        }

        // Spare capacity is three times each positive length growth, capped at a fifth of the text
        // length; it only sizes the buffer.
        increase = Math.min(increase, text.length() / 5);

        final StringBuilder buf = new StringBuilder(text.length() + increase);

        while (textIndex != -1) {
            for (int i = start; i < textIndex; i += 1) {
                buf.append(text.charAt(i));
            }
            buf.append(replacementList[replaceIndex]);

            // Scanning resumes after the matched text, so matches never overlap and inserted
            // replacements are not searched in this pass.
            start = textIndex + searchList[replaceIndex].length();

            textIndex = -1;
            replaceIndex = -1;
            tempIndex = -1;

            for (int i = 0; i < searchLength; i++) {
                if (noMoreMatchesForReplIndex[i] || searchList[i] == null ||
                        searchList[i].isEmpty() || replacementList[i] == null) {
                    continue;
                }
                tempIndex = text.indexOf(searchList[i], start);

                if (tempIndex == -1) {
                    noMoreMatchesForReplIndex[i] = true;
                } else {
                    if (textIndex == -1 || tempIndex < textIndex) {
                        textIndex = tempIndex;
                        replaceIndex = i;
                    }
                }
            }
        }
        final int textLength = text.length();
        for (int i = start; i < textLength; i += 1) {
            buf.append(text.charAt(i));
        }
        final String result = buf.toString();
        if (!repeat) {
            return result;
        }

        // Recursion ends when a pass finds no match and returns its input through the earlier
        // early return.
        return replaceEachRecursive(result, searchList, replacementList, repeat, timeToLive - 1);
    }

    /**
     * True for null, empty, or only Character.isWhitespace characters, whereas isEmpty2 treats " "
     * as non-empty.
     */
    public static boolean isBlank(final CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty2(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotBlank(final CharSequence cs){
        return !isBlank(cs);
    }

    public static boolean isNotEmpty(final CharSequence cs){
        return !isEmpty2(cs);
    }

}
