package com.jcraft.jzlib;

public final class h_2 {
    a_2 m;
    f_2 k;
    b_2 j;
    public long l;
    public int c;
    public int g;
    public byte[] a;
    public int b;
    public byte[] e;
    public int f;
    public String i;

    public long d;
    public long h;

    public h_2() {
        this.m = new a_2();
    }

    /**
     * Returns -2 whenever j is null, and j is never assigned in this class, so this path yields
     * -2.
     */
    public int a(int flush) {
        if (this.j != null) {
            throw null;
        }
        return -2;
    }

    public int b(int flush) {
        if (this.k == null) {
            return -2;
        }
        return this.k.a(this, flush);
    }

    /**
     * A negative window value is how the nowrap choice reaches f_2.
     */
    public int c(int windowBits, boolean nowrap) {
        this.k = new f_2();
        return this.k.c(this, nowrap ? -windowBits : windowBits);
    }

    public int d(boolean nowrap) {
        return c(15, nowrap);
    }
}
