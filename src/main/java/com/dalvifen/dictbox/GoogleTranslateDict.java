/*
 * Parses the HTML that d() returns for a word with Jsoup and cuts out one block, either the
 * meanings or the synonyms, with comma separators inserted between the items of each group.
 * extractMeanings returns the block's outer HTML whenever the block exists. extractSynonyms also
 * needs at least one .gt-syn-span inside the block. Both return an empty string when d() gives
 * null or the block is missing.
 */
package com.dalvifen.dictbox;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class GoogleTranslateDict extends BaseDict {

    public GoogleTranslateDict(String filename, boolean memoryMapped) {
        super(filename, memoryMapped);
    }

    public String extractMeanings(String word) {
        String html = d(word);
        if (html != null) {
            Document doc = Jsoup.parse(html);
            Element posBody = doc.select(".gt-cd-mmd").first();
            if (posBody != null)
            {
                ArrayList<Element> erunons = posBody.select(".gt-def-synonym");

                // In each .gt-def-synonym group, every .gt-cd-cl after the first gets ", " put
                // before its trimmed inner HTML. For example, items a, b, c become "a", ", b", ",
                // c".
                for (int i=0; i < erunons.size(); i++){
                    Element erunon = erunons.get(i);
                    ArrayList<Element> eclways = erunon.select(".gt-cd-cl");
                    int index = 0;
                    for (Element eclway: eclways) {
                        if (index>0){
                            eclway.html(", " + eclway.html().trim());
                        }
                        index++;
                    }
                }

                return posBody.toString();
            }

        }
        return "";
    }

    public String extractSynonyms(String word) {
        String html = d(word);
        if (html != null) {
            Document doc = Jsoup.parse(html);
            Element posBody = doc.select(".gt-cd-mss").first();
            int runonCount = 0;
            if (posBody != null)
            {
                ArrayList<Element> erunons = posBody.select(".gt-syn-span");
                runonCount = erunons.size();

                for (int i=0; i < erunons.size(); i++){
                    Element erunon = erunons.get(i);
                    ArrayList<Element> eclways = erunon.select(".gt-cd-cl");
                    int index = 0;
                    for (Element eclway: eclways) {
                        if (index>0){
                            eclway.html(", " + eclway.html().trim());
                        } else {
                            // The first item of each synonym group gets the bold class instead of
                            // a comma.
                            eclway.addClass("bold");
                        }
                        index++;
                    }
                }

            }
            // runonCount stays 0 when the block is missing, so this check also keeps toString from
            // running on a null posBody. A block with no .gt-syn-span also returns an empty
            // string.
            if (runonCount > 0) {
                return posBody.toString();
            }
        }
        return "";
    }
}
