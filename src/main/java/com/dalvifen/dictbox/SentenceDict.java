/*
 * Builds an HTML list of example sentences for a word. It takes the strings that super.i(term,
 * true) returns, keeps those containing the word as a whole word, and pairs each one with its
 * super.e() text. At most six matches are kept, and null is returned when none match.
 */
package com.dalvifen.dictbox;

import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SentenceDict extends BaseDict {
    public SentenceDict(String filename, boolean memoryMapped) {
        super(filename, memoryMapped);
    }

    private String formatSentence(String text) {
        // Falls back to "en" when C is null. The value fills the sentence div's lang attribute.
        String lang = C;
        if (lang == null) {
            lang = "en";
        }
        String linkFormat = "<div class='sents'><div class='sent' lang='%s'>\u2022&nbsp; %s<input class='b-sspk'/></div></div>";
        return String.format(linkFormat, lang, text);
    }

    public String highlightListItems(String html) {
        Document doc = Jsoup.parse(html);
        Elements navLinks = doc.select("li");
        for (Element link : navLinks) {
            // Replaces any existing style on every li with dark green text. Only the body's inner
            // HTML is returned.
            link.attr("style", "color:#006400");
        }
        return doc.body().html();
    }

    @Override
    public String e(String word) {
        String term = word;
        int count = 0;
        String result = "";
        List<String> list = super.i(term, true);
        for (String w : list) {
            // Pattern.quote keeps regex characters in the word literal, and \b requires a
            // whole-word match on the lowercased text. For the word cat, "the cat sat" matches but
            // "concat" does not.
            String pattern = String.format(".*\\b%s\\b.*", Pattern.quote(term.toLowerCase()));
            try {
                if (w.toLowerCase().matches(pattern) || w.equalsIgnoreCase(term)) {
                    String res = super.e(w);
                    // Entries whose super.e() result is null are skipped and do not count toward
                    // the limit of six.
                    if (res == null) {
                        continue;
                    }

                    result += String.format("<ul><li>%s %s </li></ul>", formatSentence(w),
                            highlightListItems(res));
                    count++;

                    if (count >= 6) {
                        break;
                    }
                }
            } catch (Exception ex) {
                // A failure on one entry is logged, and the loop moves on to the next entry.
                ex.printStackTrace();
            }
        }
        // Returns null rather than an empty string when nothing matched.
        if (result.length() == 0) {
            return null;
        }
        return result;
    }
}
