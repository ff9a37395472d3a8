/*
 * Data holder for a menu row: an ItemType, an id, a title, a subtitle and a summary that starts
 * empty.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.adapter.PreferenceAdapter.ItemType;

public class MenuItem2 {
	public int id;
	public String title;
	public String subtitle;
	public String summary;

	public MenuItem2(ItemType _type, int _id, String _title, String _subtitle) {
		this.title = _title;
		this.subtitle = _subtitle;
		this.id = _id;
		this.type = _type;
		this.summary = "";
	}

	/**
	 * Defaults to MENU_ADAPTER_ITEM_NONE, but the constructor always overwrites it.
	 */
	public ItemType type = ItemType.MENU_ADAPTER_ITEM_NONE;
}
