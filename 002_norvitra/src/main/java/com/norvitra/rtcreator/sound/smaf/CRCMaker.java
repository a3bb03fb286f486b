package com.norvitra.rtcreator.sound.smaf;

/**
 * Computes 16-bit CRCs using a lookup table.
 */
class CRCMaker
{
    private static final int CHAR_BIT = 8;
    private static final int UCHAR_MAX = 255;

    // table of CRCs of all 8-bit messages
    static final int[] CRC_TABLE = new int[UCHAR_MAX + 1];

    // polynomial of CRC-16-CCITT
    private static final int CRCPOLY1 = 0x1021; // standard poly

    /**
     * makeCrcTable - this function generates the CRCs of all 8-bit messages
     */
    static void makeCrcTable()
    {
        // Builds the table for the polynomial 0x1021 with the high bit first; for example, entry 1
        // is 0x100 shifted until bit 15 overflows, giving 0x1021.
        int r; // CRC value of "i" byte message
        int i; // index to the byte message (and eventually the CRC table)
        int j; // bit counter

        // compute the remainder of each possible dividend
        for (i = 0; i <= UCHAR_MAX; ++i) {
            // start with the dividend followed by zeros
            r = i << CHAR_BIT;
            // perform modulo-2 division, a bit at a time
            for (j = 0; j < CHAR_BIT; ++j) {
                // try to divide the current data bit
                if ((r & (1 << (16 - 1))) != 0) {
                    // r can grow past 16 bits here; only the store below trims it back to 16.
                    r = (r << 1) ^ CRCPOLY1;
                } else {
                    r <<= 1;
                }
            }
            // store the 16-bit remainder
            CRC_TABLE[i] = (r & 0xffff);
        }
    }

    /**
     * makeCRC - this function generates a 16-bit CRC
     * 
     * @param buffer
     *            = input data array (8-bit bytes)
     */
    public static int makeCrc(byte[] buffer)
    {
        int reg; // holds remainder before each data byte is divided
        int longValue;

        // The table is rebuilt on every call, so makeCrc works even if the table was never built
        // before.
        makeCrcTable();

        reg = 0xffff; // start with one's complement of all zeros

        int index = 0;
        int length = buffer.length;
        // perform modulo-2 division, 1 byte at a time
        while (--length >= 0) {
            // Masking with 0xff drops the sign extension of the Java byte before it is used as a
            // table index.
            longValue = ((reg >> 8) ^ buffer[index++]) & 0xff;

            // divide the next data byte
            reg = ((reg << 8) & 0xffff) ^ CRC_TABLE[longValue];
        }

        // The register starts at 0xffff and is inverted at the end; an empty buffer yields 0x0000.
        return (~reg & 0xffff); // flip bits and return the one's complement
                                // remainder (CRC)
    }

}
