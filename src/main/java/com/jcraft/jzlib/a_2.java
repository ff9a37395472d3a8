package com.jcraft.jzlib;

/** The Adler-32 checksum h_2 carries; java.util.zip computes it. */
final class a_2 extends java.util.zip.Adler32 {
}
