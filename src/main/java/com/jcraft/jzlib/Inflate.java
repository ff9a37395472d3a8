package com.jcraft.jzlib;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The inflater behind ZStream, handing the work to java.util.zip: inflateInit starts it (a negative window means
 * raw deflate data, no zlib header), inflate inflates from the stream's input into its output and returns
 * 0 (progress), 1 (end of stream), -3 (bad data) or -5 (no progress possible).
 */
final class Inflate {
    private Inflater inflater;

    int inflateInit(ZStream z, int windowBits) {
        if (inflater != null) {
            inflater.end();
        }
        inflater = new Inflater(windowBits < 0);
        return 0;
    }

    int inflate(ZStream z, int flush) {
        if (inflater.finished()) {
            return 1;
        }
        inflater.setInput(z.next_in, z.next_in_index, z.avail_in);
        int produced;
        try {
            produced = inflater.inflate(z.next_out, z.next_out_index, z.avail_out);
        } catch (DataFormatException e) {
            z.msg = e.getMessage();
            return -3;
        }
        int used = z.avail_in - inflater.getRemaining();
        z.next_in_index += used;
        z.avail_in -= used;
        z.total_in += used;
        z.next_out_index += produced;
        z.avail_out -= produced;
        z.total_out += produced;
        if (inflater.finished()) {
            inflater.end();
            return 1;
        }
        return used == 0 && produced == 0 ? -5 : 0;
    }
}
