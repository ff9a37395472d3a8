/*
 * Mutable pair of strings, a key and a value, both public.
 */
package com.dalvifen.dictbox.model;

public class Pair {
	public Pair(String _k, String _v) {
		this.key = _k;
		this.value = _v;
	}

	public String key;

	public String value;
}
