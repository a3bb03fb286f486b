/*
 * SP-MIDI maximum instantaneous polyphony sys ex message holding parallel arrays of channel
 * numbers and MIP values. read fills them from a payload, and encode writes the full message, both
 * following the layout in the class comment. mips needs at least as many entries as channels,
 * because they are paired by index.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

import com.norvitra.common.NumericUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Maximum instantaneous polyphony sys ex event, encoded as:
 * ID length 7F vv 0B 01 Chan1 Value1 Chan2 Value2 ... Chann Valuen F7
 *
 * Where:
 * vv = device id (e.g. 7F = all call)
 *
 */
public class MIPSysExEvent extends SysExEvent {

    /**
     * Defaults to 7F, and read replaces it with the byte at index 1 of the payload.
     */
    private short deviceId = 0x7f;  // all

    private static final short SP_MIDI_ID = 0xb;
    private static final short MIP_ID = 0x1;

    private short[] channels = null;
    private short[] mips = null;

    public short getSubID() {
        return 0x7f;
    }

    public short[] getChannels() {
        return channels;
    }

    public short[] getMips() {
        return mips;
    }

    public void setMips(short[] channels, short[] mips) {
        this.channels = channels;
        this.mips = mips;
    }

    public void print() {
        System.out.println("MIPSysEx evt");
    }

    /**
     * The length prefix is 5 + 2n: four header bytes, n channel/value pairs and the closing F7, so
     * two channels give 9. Any exception, including channels or mips not being set, makes this
     * return an empty array.
     */
    public byte[] encode() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeByte(getID());
            NumericUtils.writeVarLength(5 + channels.length * 2, stream);
            stream.writeByte(getSubID());
            stream.writeByte(deviceId);
            stream.writeByte(SP_MIDI_ID);
            stream.writeByte(MIP_ID);
            for (int i = 0; i < channels.length; i++) {
                stream.writeByte(channels[i]);
                stream.writeByte(mips[i]);
            }
            stream.writeByte(0xf7);
            stream.close();
            buffer.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * b holds the payload without status and length. The header 7F vv 0B 01 is skipped, not
     * checked, and pairs are counted from offset + 4 until an F7 or until fewer than three bytes
     * remain. For 7F 7F 0B 01 00 05 01 03 F7, two pairs are found (channel 0 with value 5, channel
     * 1 with value 3) and 9 is returned.
     */
    public int read(byte[] b, int offset) {
        int bytesCounter = offset;
        bytesCounter++;
        if (bytesCounter < b.length) {
            deviceId = (short)(b[bytesCounter] & 0xff);
        }
        bytesCounter++;
        bytesCounter+=2;
        int mipsNumber = 0;
        while (bytesCounter + 2 < b.length && b[bytesCounter] != (byte)0xf7) {
            mipsNumber++;
            bytesCounter += 2;
        }
        channels = new short[mipsNumber];
        mips = new short[mipsNumber];
        for (int i = 0; i < mipsNumber; i++) {
            // Bytes are widened as signed values, so a byte of 0x80 or above becomes negative.
            channels[i] = (short)b[offset + 4 + 2 * i];
            mips[i] = (short)b[offset + 4 + 2 * i + 1];
        }
        bytesCounter++;
        return (bytesCounter - offset);
    }

    public String toString() {
        StringBuffer toPrint = new StringBuffer("[MIPSysExEvent: ");
        for (int i = 0; i < mips.length; i++) {
            toPrint.append(
                " Channel = " + channels[i]  +
                " MIP value = " + mips[i]
            );
        }
        toPrint.append("]");
        return toPrint.toString();
    }

}
