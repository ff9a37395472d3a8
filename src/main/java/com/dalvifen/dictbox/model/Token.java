/*
 * Mutable pair of a text string and an integer count, both public.
 */
package com.dalvifen.dictbox.model;

public class Token {

	public String text;

	public int count;
}
