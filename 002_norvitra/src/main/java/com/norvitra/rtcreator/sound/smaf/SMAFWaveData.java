/*
 * Holds one wave data chunk: an ID of three base bytes plus a track number, a 32-bit size and the
 * raw data bytes, with no flag or frequency fields. parse reads that layout from a byte array and
 * returns the bytes consumed, convert writes it back, and getSize gives the written length.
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
 * Class represents one wave data chunk with PCM samples
 */
public class SMAFWaveData implements SMAFChunk {
    private byte trackNumber;
    private byte[] data = null;

    public SMAFWaveData() {
    }

    public SMAFWaveData(byte trackNumber, byte[] data) {
        this.trackNumber = trackNumber;
        this.data = data;
    }

    public byte[] getChunkIdBase() {
        return "Awa".getBytes();
    }

    /**
     * The fourth ID byte is the track number, so it must be set before converting.
     */
    public byte[] getChunkId() {
        return NumericUtils.glueArrays(getChunkIdBase(),
                new byte[] {
                    trackNumber
                });
    }

    public int parse(byte[] rgz, int offset) throws RingtoneParseException {
        //check for ID
        if (!NumericUtils.arraysMatch(rgz, getChunkIdBase(), offset)) {
            // If the base ID does not match, the method returns 0 so the caller can treat the
            // bytes as another chunk type.
            return 0;
        }

        offset += 3;

        // Works on a copy that starts after the base ID, so the stream reads no longer need the
        // original offset.
        rgz = NumericUtils.partOfArray(rgz, offset);

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                    rgz));

        int length;
        byte b1;

        try {
            //Track number
            b1 = stream.readByte();
            offset++;
            trackNumber = b1;

            //Chunk size
            length = stream.readInt();
            offset += 4;

            //read rest of data
            if ((length < 0) || (length > stream.available())) {
                // The size must be non-negative and must fit in the bytes left after the size
                // field; otherwise parsing fails.
                throw new RingtoneParseException(
                        "Invalid Wave Data Chunk size");
            }

            data = new byte[length];
            stream.read(data);

            offset += data.length;
        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading Wave Data Chunk");
        }

        // The total consumed is the data plus 8 header bytes: four ID bytes including the track
        // number, and four size bytes.
        return data.length + 8;
    }

    public byte[] convert() throws RingtoneConvertException {
        // Without data nothing is written and an empty array is returned.
        if (data != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            try {
                dout.write(getChunkId());
                dout.writeInt(data.length);

                dout.write(data);
            } catch (IOException ioe) {
                throw new RingtoneConvertException("Error writing " +
                    "Seek & Phrase Info Chunk");
            }

            return out.toByteArray();
        }

        return new byte[] {  };
    }
    
    public String toString() {
        return "[Wave Data Chunk]";
    }

    public int getSize() {
        // The same eight header bytes plus the data, matching what convert writes when data is
        // set; data must not be null here.
        return 8 + data.length;
    }

    /**
     * getData method.
     *
     * @return Returns the data.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * setData method.
     *
     * @param data The data to set.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * getTrackNumber method.
     *
     * @return Returns the trackNumber.
     */
    public byte getTrackNumber() {
        return trackNumber;
    }

    /**
     * setTrackNumber method.
     *
     * @param trackNumber The trackNumber to set.
     */
    public void setTrackNumber(byte trackNumber) {
        this.trackNumber = trackNumber;
    }
}
