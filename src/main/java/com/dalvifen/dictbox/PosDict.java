/*
 * Takes the .pos-body block from the HTML that d() returns for a word and inserts a line break
 * after each .runon element inside it. Returns the block's HTML only when it holds at least one
 * .runon; otherwise it returns an empty string.
 */
package com.dalvifen.dictbox;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PosDict extends BaseDict {

    public PosDict(String filename, boolean memoryMapped) {
        super(filename, memoryMapped);
    }


    public String extractPosBody(String word) {
        String html = d(word);
        if (html != null) {
            Document doc = Jsoup.parse(html);
            Element posBody = doc.select(".pos-body").first();
            int runonCount = 0;
            if (posBody != null)
            {
                ArrayList<Element> erunons = posBody.select(".runon");
                runonCount = erunons.size();

                for (int i=0; i < erunons.size(); i++){
                    Element erunon = erunons.get(i);
                    erunon.after("<br>");
                }

            }
            if (runonCount > 0) {
                return posBody.toString();
            }
        }
        return "";
    }
}
