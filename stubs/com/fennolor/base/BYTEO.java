// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: byte nibbles.
package com.fennolor.base;

public class BYTEO {
    public static int getH4(byte b) {
        return (b >> 4) & 0x0F;
    }

    public static int getL4(byte b) {
        return b & 0x0F;
    }
}
