package com.jcraft.jzlib;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The inflater behind h_2, handing the work to java.util.zip: c starts it (a negative window means
 * raw deflate data, no zlib header), a inflates from the stream's input into its output and returns
 * 0 (progress), 1 (end of stream), -3 (bad data) or -5 (no progress possible).
 */
final class f_2 {
    private Inflater inflater;

    int c(h_2 z, int windowBits) {
        if (inflater != null) {
            inflater.end();
        }
        inflater = new Inflater(windowBits < 0);
        return 0;
    }

    int a(h_2 z, int flush) {
        if (inflater.finished()) {
            return 1;
        }
        inflater.setInput(z.a, z.b, z.c);
        int produced;
        try {
            produced = inflater.inflate(z.e, z.f, z.g);
        } catch (DataFormatException e) {
            z.i = e.getMessage();
            return -3;
        }
        int used = z.c - inflater.getRemaining();
        z.b += used;
        z.c -= used;
        z.d += used;
        z.f += produced;
        z.g -= produced;
        z.h += produced;
        if (inflater.finished()) {
            inflater.end();
            return 1;
        }
        return used == 0 && produced == 0 ? -5 : 0;
    }
}
