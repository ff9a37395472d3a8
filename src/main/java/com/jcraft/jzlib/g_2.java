package com.jcraft.jzlib;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that runs each read through h_2, refilling a 512-byte buffer from the wrapped
 * stream whenever h_2 has consumed all of it.
 */
public class g_2 extends FilterInputStream {
    protected h_2 b;
    protected int p;
    protected int q;
    protected byte[] r;
    protected byte[] s;
    protected boolean t;
    protected InputStream u;
    private boolean v;

    public g_2(InputStream inputStream, boolean z) {
        super(inputStream);
        this.b = new h_2();
        this.p = 512;
        this.q = 0;
        this.r = new byte[this.p];
        this.s = new byte[1];
        this.u = null;
        this.v = false;
        this.u = inputStream;
        // Calls d with the constructor flag, which sets up the f_2 path with a window value of 15,
        // negated when the flag is true.
        this.b.d(z);
        this.t = false;
        h_2 stream = this.b;
        // h_2 reads its input from r, starting empty, so the first read() call fills it.
        stream.a = this.r;
        stream.b = 0;
        stream.c = 0;
    }

    public void close() throws IOException {
        this.u.close();
    }

    public int read() throws IOException {
        // Masks with 255 so a byte such as -1 returns as 255 and stays distinct from end of
        // stream.
        return read(this.s, 0, 1) == -1 ? -1 : this.s[0] & 255;
    }

    public long skip(long j) throws IOException {
        // At most 512 bytes are skipped per call, and the result is the read count, with 0
        // returned at end of stream.
        int n = read(new byte[(j < 512 ? (int) j : 512)]);
        return n < 0 ? 0 : (long) n;
    }

    public int read(byte[] bArr, int i, int i2) throws IOException {
        // A zero-length request returns before h_2 is touched, because the loop would never see
        // output progress for it.
        if (i2 == 0) {
            return 0;
        }
        this.b.e = bArr;
        this.b.f = i;
        this.b.g = i2;
        while (true) {
            h_2 stream = this.b;
            // Refill the input buffer once it has been fully consumed
            if (stream.c == 0 && !this.v) {
                stream.b = 0;
                // A -1 from the wrapped stream is turned into zero available bytes plus the v
                // flag, so later calls stop reading the source.
                stream.c = this.u.read(this.r, 0, this.p);
                if (this.b.c == -1) {
                    this.b.c = 0;
                    this.v = true;
                }
            }
            int deflate = this.t ? this.b.a(this.q) : this.b.b(this.q);
            // With the source exhausted, a -5 result means no more progress can be made, so it
            // reports end of stream.
            if (this.v && deflate == -5) {
                return -1;
            }
            if (deflate != 0 && deflate != 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.t ? "de" : "in");
                sb.append("flating: ");
                sb.append(this.b.i);
                throw new ZStreamException(sb.toString());
            } else if ((this.v || deflate == 1) && this.b.g == i2) {
                return -1;
            } else {
                // Loops while nothing was produced and the result was 0, so the caller never gets
                // a zero-byte read for a nonzero request.
                if (this.b.g != i2 || deflate != 0) {
                    return i2 - this.b.g;
                }
            }
        }
    }
}
