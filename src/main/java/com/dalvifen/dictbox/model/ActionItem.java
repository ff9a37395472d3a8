/*
 * Plain data holder for an actionable entry: a type code, an id, a title, a subtitle and a
 * summary, all public and set by a constructor.
 */
package com.dalvifen.dictbox.model;

public class ActionItem {
    public int id;
    public String title;
    public String subtitle;
    public String summary;
    public int type;


    public ActionItem(int type, int id, String _title, String _subtitle){
        this.title = _title;
        this.subtitle = _subtitle;
        this.id = id;
        this.type = type;
        // The four-argument form sets summary to an empty string rather than leaving it null.
        this.summary = "";
    }
    public ActionItem(int type, int id, String _title, String _subtitle, String summary){
        this.title = _title;
        this.subtitle = _subtitle;
        this.id = id;
        this.type = type;
        this.summary = summary;
    }

}
