package com.jcraft.jzlib;

/** The Adler-32 checksum ZStream carries; java.util.zip computes it. */
final class Adler32 extends java.util.zip.Adler32 {
}
