package com.jcraft.jzlib;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that runs each read through ZStream, refilling a 512-byte buffer from the wrapped
 * stream whenever ZStream has consumed all of it.
 */
public class ZInputStream extends FilterInputStream {
    protected ZStream z;
    protected int bufsize;
    protected int flush;
    protected byte[] buf;
    protected byte[] buf1;
    protected boolean compress;
    protected InputStream in;
    private boolean nomoreinput;

    public ZInputStream(InputStream inputStream, boolean nowrap) {
        super(inputStream);
        this.z = new ZStream();
        this.bufsize = 512;
        this.flush = 0;
        this.buf = new byte[this.bufsize];
        this.buf1 = new byte[1];
        this.in = null;
        this.nomoreinput = false;
        this.in = inputStream;
        // Calls inflateInit with the constructor flag, which sets up Inflate with a window value of
        // 15, negated when the flag is true.
        this.z.inflateInit(nowrap);
        this.compress = false;
        ZStream stream = this.z;
        // ZStream reads its input from buf, starting empty, so the first read() call fills it.
        stream.next_in = this.buf;
        stream.next_in_index = 0;
        stream.avail_in = 0;
    }

    public void close() throws IOException {
        this.in.close();
    }

    public int read() throws IOException {
        // Masks with 255 so a byte such as -1 returns as 255 and stays distinct from end of
        // stream.
        return read(this.buf1, 0, 1) == -1 ? -1 : this.buf1[0] & 255;
    }

    public long skip(long j) throws IOException {
        // At most 512 bytes are skipped per call, and the result is the read count, with 0
        // returned at end of stream.
        int n = read(new byte[(j < 512 ? (int) j : 512)]);
        return n < 0 ? 0 : (long) n;
    }

    public int read(byte[] bArr, int i, int i2) throws IOException {
        // A zero-length request returns before ZStream is touched, because the loop would never see
        // output progress for it.
        if (i2 == 0) {
            return 0;
        }
        this.z.next_out = bArr;
        this.z.next_out_index = i;
        this.z.avail_out = i2;
        while (true) {
            ZStream stream = this.z;
            // Refill the input buffer once it has been fully consumed
            if (stream.avail_in == 0 && !this.nomoreinput) {
                stream.next_in_index = 0;
                // A -1 from the wrapped stream is turned into zero available bytes plus the nomoreinput
                // flag, so later calls stop reading the source.
                stream.avail_in = this.in.read(this.buf, 0, this.bufsize);
                if (this.z.avail_in == -1) {
                    this.z.avail_in = 0;
                    this.nomoreinput = true;
                }
            }
            int deflate = this.compress ? this.z.deflate(this.flush) : this.z.inflate(this.flush);
            // With the source exhausted, a -5 result means no more progress can be made, so it
            // reports end of stream.
            if (this.nomoreinput && deflate == -5) {
                return -1;
            }
            if (deflate != 0 && deflate != 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.compress ? "de" : "in");
                sb.append("flating: ");
                sb.append(this.z.msg);
                throw new ZStreamException(sb.toString());
            } else if ((this.nomoreinput || deflate == 1) && this.z.avail_out == i2) {
                return -1;
            } else {
                // Loops while nothing was produced and the result was 0, so the caller never gets
                // a zero-byte read for a nonzero request.
                if (this.z.avail_out != i2 || deflate != 0) {
                    return i2 - this.z.avail_out;
                }
            }
        }
    }
}
