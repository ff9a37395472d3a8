package com.googlecode.bribenor.stardict;

/**
 * Where an entry's data lies: read by SynReader from the 8 bytes after a NUL-terminated word.
 */
public class Location {
	public int offset;
	public int size;
}
