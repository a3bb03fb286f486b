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
 * This class defines Graphics Track (GTR) of SMAF format
 * 
 * 
 */
public class SMAFGraphicsTrack implements SMAFChunk
{
    /**
     * Data
     */
    private byte[] data = null;

    /**
     * Track number
     */
    private byte trackNumber;

    /**
     * returns the chunks identifier base
     * i.e. GTR
     * 
     */
    public static byte[] getChunkIdBase()
    {
        return "GTR".getBytes();
    }

    /**
     * Returns the chunks identifier for this chunk
     */
    public byte[] getChunkId()
    {
        byte[] mtrID = new byte[1];
        mtrID[0] = trackNumber;

        // The chunk ID is "GTR" followed by one raw track-number byte; it is 0 until a parse sets
        // it.
        return NumericUtils.glueArrays(getChunkIdBase(), mtrID);
    }

    /**
     * parses the data for Graphics Track
     * 
     */
    public int parse(byte[] data, int offset) throws RingtoneParseException
    {
        if (!NumericUtils.arraysMatch(data, getChunkIdBase(), offset)) {
            throw new RingtoneParseException("Invalid Graphics Track Chunk header provided");
        }

        // skip the chunk id
        offset += 3;

        byte[] buffer = NumericUtils.partOfArray(data, offset);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        int size = 0;
        try {
            // The fourth ID byte is the track number, which is kept so convert writes the same ID
            // back.
            trackNumber = (byte) in.readUnsignedByte();
            offset++;

            // read the size
            size = in.readInt();
            offset += 4;

            // finally read the data
            this.data = new byte[size];
            in.read(this.data);

        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading Graphics Track Chunk");
        }

        // Adding 8 covers the three ID bytes, the track byte and the 4-byte size field.
        return size + 8;
    }

    /**
     * writes the data for Graphics Track chunk as byte array
     * 
     */
    public byte[] convert() throws RingtoneConvertException
    {
        // With no data, this track produces no bytes at all, so it is left out of the output.
        if (data != null) {
            // write the data
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            try {
                dout.write(getChunkId());
                dout.writeInt(data.length);
                dout.write(data);

            } catch (IOException ioe) {
                throw new RingtoneConvertException("Error writing Graphics Track Chunk");
            }

            return out.toByteArray();
        } else {
            return new byte[0];
        }
    }

    /**
     * Returns the string representation of this SMAFGraphicsTrack
     * 
     */
    public String toString()
    {
        return "[Graphics track]";
    }
}
