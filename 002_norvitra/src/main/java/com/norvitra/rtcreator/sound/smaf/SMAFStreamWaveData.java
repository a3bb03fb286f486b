/*
 * Holds one stream wave sub-chunk: an ID made of three base bytes plus a track number, a flag byte
 * packing channel, format code and base bit, a 16-bit sampling frequency, and the raw sample
 * bytes. parse fills the fields from a byte array and returns the bytes consumed, and convert
 * writes them back in the same layout. getSize gives that layout's total length, so an enclosing
 * chunk can work out its size field before writing.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class represents one stream wave track with PCM samples
 */
public class SMAFStreamWaveData implements SMAFChunk {
    byte trackNumber;
    byte waveChannel;
    byte waveFormat;
    int waveFrequency;
    byte waveBaseBit;
    byte[] data = null;

    public byte getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(byte trackNumber) {
        this.trackNumber = trackNumber;
    }

    public byte getWaveChannel() {
        return waveChannel;
    }

    public void setWaveChannel(byte waveChannel) {
        this.waveChannel = waveChannel;
    }

    public byte getWaveFormat() {
        return waveFormat;
    }

    public void setWaveFormat(byte waveFormat) {
        this.waveFormat = waveFormat;
    }

    public int getWaveFrequency() {
        return waveFrequency;
    }

    public void setWaveFrequency(int waveFrequency) {
        this.waveFrequency = waveFrequency;
    }

    public byte getWaveBaseBit() {
        return waveBaseBit;
    }

    public void setWaveBaseBit(byte waveBaseBit) {
        this.waveBaseBit = waveBaseBit;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public static byte[] getChunkIdBase() {
        return "Mwa".getBytes();
    }

    /**
     * The ID is the three base bytes followed by the track number, so trackNumber must be set
     * before converting.
     */
    public byte[] getChunkId() {
        return NumericUtils.glueArrays(getChunkIdBase(),
                new byte[] {
                    trackNumber
                });
    }

    public int parse(byte[] rgz, int i) throws RingtoneParseException {
        //Var declarations
        int offset = i;

        //check for ID
        if (!NumericUtils.arraysMatch(rgz, getChunkIdBase(), i)) {
            // A base ID that does not match is an error here, not a zero return.
            throw new RingtoneParseException(
                    "Invalid Stream Wave Track Chunk header provided");
        }

        // Skips the three base ID bytes; the fourth ID byte is read below as the track number.
        i += 3;

        byte[] rgzOut = NumericUtils.partOfArray(rgz, i);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                    rgzOut));

        int length;
        int n;
        short sn;
        byte b1;

        try {
            //Track number
            b1 = (byte) stream.readUnsignedByte();
            i++;
            trackNumber = b1;

            //Chunk size
            length = stream.readInt();
            i += 4;

            //Flags
            sn = (short) stream.readByte();
            i++;
            // The top bit of the flag byte holds the channel. Shifting by four and masking gives
            // the format code, and only its low two bits decide the format.
            setWaveChannel((byte) (sn >> 7));

            b1 = (byte) ((sn >> 4) & 0x07);

            // Code 0 maps to format 0x00, code 1 to 0x04, and codes 2 and 3 both map to 0x01;
            // convert writes 0x01 back as code 2.
            switch (b1 & 0x03) {
            case 0:
                setWaveFormat((byte) 0x00);

                break;
            case 1:
                setWaveFormat((byte) 0x04);

                break;
            default:
                setWaveFormat((byte) 0x01);
            }

            // The low nibble of the flag byte is the base bit.
            setWaveBaseBit((byte) (sn & 0x0F));

            n = stream.readUnsignedShort();
            i += 2;

            setWaveFrequency(n);

            //read rest of data
            int dataLength = length - 3;

            // The size field counts the flag byte and the two frequency bytes, so the sample data
            // is the size minus 3. A negative length, or one longer than the bytes that remain, is
            // rejected.
            if ((dataLength < 0) || (dataLength > stream.available())) {
                throw new RingtoneParseException(
                        "Invalid PCM Audio Track Chunk size");
            }

            data = new byte[dataLength];
            stream.read(data);
            i += data.length;
        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading PCM Audio Track Chunk");
        }

        // Returns the bytes consumed: 4 ID bytes, 4 size bytes, 3 flag and frequency bytes, then
        // the data. This equals getSize.
        return (i - offset);
    }

    public byte[] convert() throws RingtoneConvertException {
        // The size field covers the flag byte, the two frequency bytes and the data.
        int length = 3 + data.length; //3 is flags size

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        try {
            dout.write(getChunkId());
            dout.writeInt(length);

            //Flags output
            int format = 0;
            switch (getWaveFormat()) {
            case 0:
                format = 0;

                break;
            case 1:
                format = 2;

                break;
            case (byte) 0x04:
                format = 1;

                break;
            default:
                throw new RingtoneConvertException("Unsupported wave type");
            }

            // For example, channel 0, format 0x01 and base bit 0 give format code 2 and a flag
            // byte of 0x20.
            byte flags = (byte) (getWaveChannel() << 7 | format << 4 |
                    getWaveBaseBit());
            dout.writeByte(flags);

            // The frequency is written as 16 bits and parse reads it back unsigned, so only values
            // up to 65535 survive a round trip.
            dout.writeShort(getWaveFrequency());
            dout.write(data);
        } catch (IOException ioe) {
            throw new RingtoneConvertException("Error writing PCM Audio Track Chunk");
        }

        return out.toByteArray();
    }
    
    public String toString() {
        return "[Stream Wave track]";
    }

    public int getSize() {
        // Eight header bytes (ID plus size) plus three flag and frequency bytes plus the data;
        // data must be set before this is called.
        return 8 + 3 + data.length;
    }
}
