/*
 * Progress record for a translator: title, kind and icon are set once, while state, outcome and
 * message start as 1, 2 and empty and change as work runs.
 */
package com.dalvifen.dictbox.model;

public class TranslationStatus {

	public String title;
	public int outcome;
	public int kind;
	public int iconResId;

	public String message;
    public int state;

	public TranslationStatus(String title, int _kind, int _iconResId) {
		this.title = title;
		this.kind = _kind;
		this.message = "";
        this.state = 1;
        this.outcome = 2;
		this.iconResId = _iconResId;
	}
}
