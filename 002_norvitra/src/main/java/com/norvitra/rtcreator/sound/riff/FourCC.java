/*
 * Wraps a four-character chunk code packed into a long, with the first character in the lowest
 * byte, and turns it back into text for ids and debugging.
 */
package com.norvitra.rtcreator.sound.riff;

public class FourCC {
    public static final long FOURCC_RIFF = getFourCC('R', 'I', 'F', 'F');
    public static final long FOURCC_LIST = getFourCC('L', 'I', 'S', 'T');

    protected long fourcc;

    // использовать для отладки
    private String debugHelper;

    /**
     * Creates a new instance of FourCC
     */
    public FourCC(long fourcc) {
        this.fourcc = fourcc;
        debugHelper = toString();
    }

    public long getFourCC() {
        return fourcc;
    }

    /**
     * Reverses getFourCC, taking one byte per character from the lowest byte to the highest.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer("xxxx");

        buffer.setCharAt(0, (char)(int)((fourcc & 0x000000FFL) >> 0));
        buffer.setCharAt(1, (char)(int)((fourcc & 0x0000FF00L) >> 8));
        buffer.setCharAt(2, (char)(int)((fourcc & 0x00FF0000L) >> 16));
        buffer.setCharAt(3, (char)(int)((fourcc & ~0x00FFFFFFL) >> 24));

        return buffer.toString();
    }

    /**
     * Packs little-endian, so 'R','I','F','F' gives 0x46464952, the same byte order Parser reads.
     */
    public static long getFourCC(int c0, int c1, int c2, int c3) {
        return (
            ((c0) << 0) |
            ((c1) << 8) |
            ((c2) << 16) |
            ((c3) << 24)
        );
    }
}
