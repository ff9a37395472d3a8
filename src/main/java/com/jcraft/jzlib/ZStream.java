package com.jcraft.jzlib;

public final class ZStream {
    Adler32 _adler;
    Inflate istate;
    Deflate dstate;
    public long adler;
    public int avail_in;
    public int avail_out;
    public byte[] next_in;
    public int next_in_index;
    public byte[] next_out;
    public int next_out_index;
    public String msg;

    public long total_in;
    public long total_out;

    public ZStream() {
        this._adler = new Adler32();
    }

    /**
     * Returns -2 whenever dstate is null, and dstate is never assigned in this class, so this path
     * yields -2.
     */
    public int deflate(int flush) {
        if (this.dstate != null) {
            throw null;
        }
        return -2;
    }

    public int inflate(int flush) {
        if (this.istate == null) {
            return -2;
        }
        return this.istate.inflate(this, flush);
    }

    /**
     * A negative window value is how the nowrap choice reaches Inflate.
     */
    public int inflateInit(int windowBits, boolean nowrap) {
        this.istate = new Inflate();
        return this.istate.inflateInit(this, nowrap ? -windowBits : windowBits);
    }

    public int inflateInit(boolean nowrap) {
        return inflateInit(15, nowrap);
    }
}
