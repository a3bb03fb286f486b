package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A SMAF Optional Data chunk definition.
 * 
 * 
 */
public class SMAFOptionalData implements SMAFChunk
{
    /**
     * Map of various tags.
     * 
     * Keys and values are strings
     */
    private Map tags = new HashMap();

    /**
     * Returns the chunk ID string
     * 
     * @return chunk ID String
     */
    public byte[] getChunkId()
    {
        return "OPDA".getBytes();
    }

    /**
     * Parses data
     * 
     * @param data
     *            data to parse
     * @return length of parsed data
     */
    public int parse(byte[] data, int offset) throws RingtoneParseException
    {
        // A missing OPDA ID returns 0 instead of throwing, so callers can treat this chunk as
        // absent and go on.
        if (!NumericUtils.arraysMatch(data, getChunkId(), offset)) {
            return 0;
        }

        // skip the chunk id
        offset += 4;

        // create a buffer with all data
        byte[] buffer = NumericUtils.partOfArray(data, offset);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        int size = 0;

        try {
            // start parsing data
            size = in.readInt();
            offset += 4;

            int dataLength;
            boolean success;
            // Data chunks are read one after another until one fails to match "Dch" and returns 0.
            do {
                dataLength = parseDataChunk(data, offset);
                if (dataLength > 0) {
                    success = true;
                } else {
                    success = false;
                }
                offset += dataLength;

            } while (success);
        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading Optional Data Chunk");
        }

        // The return value comes from the declared size, not from how many bytes the Dch chunks
        // consumed.
        return size + 8;
    }

    /**
     * Parses data
     * 
     * @param data
     *            data to parse
     * @return length of parsed data
     */
    private int parseDataChunk(byte[] data, int offset) throws RingtoneParseException
    {
        if (!NumericUtils.arraysMatch(data, "Dch".getBytes(), offset)) {
            return 0;
        }

        // skip the chunk id
        offset += 4;

        // create a buffer with all data
        byte[] buffer = NumericUtils.partOfArray(data, offset);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        int size = 0;
        try {
            // start parsing data
            size = in.readInt();
            offset += 4;

            int readLength = 0;
            while (readLength < size) {
                byte[] tagName = new byte[2];
                in.read(tagName);
                // Each entry is a 2-byte name, a 2-byte unsigned length and the value, which is 4
                // bytes plus the value.
                int tagLength = in.readUnsignedShort();
                byte[] tagData = new byte[tagLength];
                in.read(tagData);
                readLength += 4 + tagLength;
                String name = new String(tagName);
                String value = new String(tagData);
                // The first value seen for a name wins, across all Dch chunks.
                if (!tags.containsKey(name)) {
                    tags.put(name, value);
                }
            }
        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading Optional Data Chunk");
        }

        return size + 8;
    }

    /**
     * Writes chunk data as byte array
     */
    public byte[] convert() throws RingtoneConvertException
    {
        if (!isEmpty()) {
            // calculate the chunk size
            int dataSize = 0;
            Iterator tagIterator = tags.entrySet().iterator();
            while (tagIterator.hasNext()) {
                Entry entry = (Entry) tagIterator.next();
                // Each tag costs its value length plus 4; this assumes every key is exactly two
                // bytes. For example, "ST" with "Song" gives dataSize 8, an outer size of 16 and a
                // 24-byte chunk.
                dataSize += ((String) entry.getValue()).length() + 4;
            }

            // write the data
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            try {
                dout.write(getChunkId());
                // The extra 8 bytes are the "Dch" ID, the version byte and the inner size field.
                dout.writeInt(dataSize + 8);
                dout.write("Dch".getBytes());
                dout.writeByte(1); // version
                dout.writeInt(dataSize);

                tagIterator = tags.entrySet().iterator();
                while (tagIterator.hasNext()) {
                    Entry entry = (Entry) tagIterator.next();
                    dout.write(((String) entry.getKey()).getBytes());
                    // The length is written as 16 bits, which parse reads back unsigned.
                    dout.writeShort(((String) entry.getValue()).length());
                    dout.write(((String) entry.getValue()).getBytes("ISO-8859-1"));
                }

            } catch (IOException ioe) {
                throw new RingtoneConvertException("Error writing Optional Data Chunk");
            }

            return out.toByteArray();
        } else {
            // With no tags, no bytes are written, so the OPDA chunk is omitted entirely.
            return new byte[0];
        }
    }

    /**
     * @return true if there are no stored tags
     */
    public boolean isEmpty()
    {
        return tags.isEmpty();
    }

    /**
     * Returns the String representation of OptionalData object
     */
    public String toString()
    {
        StringBuffer tmp = new StringBuffer();

        return tmp.toString();
    }

    /**
     * Returns a Tag with specified key
     */
    public String getTag(String tag)
    {
        return (String) tags.get(tag);
    }

    /**
     * Sets a Tag with specified key & value
     */
    public void setTag(String tag, String value)
    {
        tags.put(tag, value);
    }
}
