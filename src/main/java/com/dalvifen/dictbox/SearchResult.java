package com.dalvifen.dictbox;

import org.json.JSONObject;

/**
 * A web dictionary: its title and its address, where __WORD__ stands for the word looked up.
 * One made from the saved settings (fromJson) keeps that JSON and is switched on.
 */
public class SearchResult {
    public String title;
    public String url;
    public JSONObject json;
    public boolean fromJson;

    public SearchResult() {
    }

    public SearchResult(JSONObject json) {
        this.json = json;
        this.title = json.optString("title");
        this.url = json.optString("url");
        this.fromJson = true;
    }
}
