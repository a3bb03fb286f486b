package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Master volume sys ex message, 7 bytes of data:
 * 7F 7F 04 01 Lsb Msb F7
 * where the first 7F is the universal sys ex ID, the second 7F addresses
 * all devices, and 04 01 identify the master volume message.
 *
 **/

public class MasterVolumeSysExEvent extends SysExEvent {

    private short lsb;
    private short msb;

    /**
     * Fills lsb and msb only for exactly seven bytes, read from b[4] and b[5] regardless of
     * offset; otherwise both stay 0. It always reports the full array length as consumed.
     */
    public int read(byte[] b, int offset) {
        if (b.length == 7) {
            lsb = (short)b[4];
            msb = (short)b[5];
        }
        return b.length;
    }


    public short getLSB() {
        return lsb;
    }
    
    
    public short getMSB() {
        return msb;
    }


    public String toString() {

        StringBuffer toPrint = new StringBuffer("[MasterVolumeSysExEvent: ");

        toPrint.append(
            " Msb = " + msb  +
            " Lsb = " + lsb
        );

        toPrint.append("]");

        return toPrint.toString();
    }

}
