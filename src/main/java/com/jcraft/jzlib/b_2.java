package com.jcraft.jzlib;

/** The deflater h_2 holds a field for; this copy only inflates, so none is ever made. */
final class b_2 {
}
