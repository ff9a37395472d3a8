package com.jcraft.jzlib;

/** The deflater ZStream holds a field for; this copy only inflates, so none is ever made. */
final class Deflate {
}
