/*
 * Display item with a kind code, a title and a subtitle; the two-argument constructor sets the
 * subtitle to an empty string.
 */
package com.dalvifen.dictbox.model;

public class TextItem {
	public int kind;
	public String title;
	public String subtitle;

	public TextItem(int _kind, String _title) {
		this.title = _title;
		this.kind = _kind;
		this.subtitle = "";
	}

    public TextItem(int _kind, String _title, String _subtitle) {
        this.title = _title;
        this.kind = _kind;
        this.subtitle = _subtitle;
    }
}
