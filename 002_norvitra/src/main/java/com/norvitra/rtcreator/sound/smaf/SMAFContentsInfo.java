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
 * A SMAF Contents Information Chunk.
 * 
 * 
 */
public class SMAFContentsInfo implements SMAFChunk
{

    /**
     * Contents class
     */
    private byte contentsClass = 0;

    /**
     * Contents type
     */
    private byte contentsType = 0;

    /**
     * Contents code type
     */
    private byte contentsCodeType = 0;

    /**
     * Copy status
     */
    private byte copyStatus = 0;

    /**
     * Copy Status count
     */
    private byte copyCounts = 0;

    /**
     * Map of various tags.
     * 
     * Keys and values are strings
     */
    private Map tags = new HashMap();

    /**
     * Returns the 4-bytes chunk ID
     * 
     */
    public byte[] getChunkId()
    {
        return "CNTI".getBytes();
    }

    /**
     * Parses the chunk data from byte array
     * 
     */
    public int parse(byte[] data, int offset) throws RingtoneParseException
    {
        byte[] chunkId = NumericUtils.partOfArray(data, offset);

        if (!NumericUtils.arraysMatch(chunkId, getChunkId())) {
            throw new RingtoneParseException("Invalid Contents Info header provided");
        }

        // skip the chunk id
        offset += 4;

        // create a buffer with all data
        byte[] buffer = NumericUtils.partOfArray(chunkId, 4);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        int size = 0;

        // start parsing data
        try {
            // The size counts the five header bytes plus the tag text, but not the ID or the size
            // field itself.
            size = in.readInt();
            offset += 4;

            // get the values
            setContentsClass(in.readByte());
            setContentsType(in.readByte());
            setContentsCodeType(in.readByte());
            setCopyStatus(in.readByte());
            setCopyCounts(in.readByte());

            // tags are stored as "key:value," pairs
            int tagIndex = 5;
            // Tags from an earlier parse are discarded; a key repeated in the data keeps its last
            // value.
            tags.clear();
            // Parsing is bounded by the declared size, so a final pair without a trailing comma
            // still ends the loop.
            while (tagIndex < size) {
                boolean endloop = false;
                byte[] keyByte = new byte[1];
                StringBuffer key = new StringBuffer();
                while (tagIndex < size && !endloop) {
                    if (in.read(keyByte) == -1) {
                        throw new IOException();
                    }
                    tagIndex++;
                    if (keyByte[0] == ":".getBytes()[0]) {
                        endloop = true;
                    } else {
                        // Each byte becomes its own String in the platform charset, so only
                        // single-byte text comes back unchanged.
                        key.append(new String(keyByte));
                    }
                }

                endloop = false;
                byte[] valueByte = new byte[1];
                StringBuffer value = new StringBuffer();
                while (tagIndex < size && !endloop) {
                    if (in.read(valueByte) == -1) {
                        throw new IOException();
                    }
                    tagIndex++;
                    if (valueByte[0] == ",".getBytes()[0]) {
                        endloop = true;
                    } else {
                        value.append(new String(valueByte));
                    }
                }
                // A key with no colon before the size runs out is stored with an empty value.
                tags.put(key.toString(), value.toString());
            }
        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading Contents Info Chunk");
        }

        // Adding 8 covers the 4-byte chunk ID and the 4-byte size field.
        return size + 8;
    }

    /**
     * Writes chunk data as byte array
     */
    public byte[] convert() throws RingtoneConvertException
    {
        // calculate the chunk size
        int size = 5;
        Iterator tagIterator = tags.entrySet().iterator();
        while (tagIterator.hasNext()) {
            Entry entry = (Entry) tagIterator.next();
            // Each tag adds its key, its value and the ':' and ',' delimiters. For example, "ST"
            // with "Song" adds 2 + 4 + 2 = 8, so the size is 13 and the chunk is 21 bytes long.
            size += ((String) entry.getKey()).length() + ((String) entry.getValue()).length() + 2;
        }

        // write the data
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        try {
            dout.write(getChunkId());
            dout.writeInt(size);
            dout.writeByte(getContentsClass());
            dout.writeByte(getContentsType());
            dout.writeByte(getContentsCodeType());
            dout.writeByte(getCopyStatus());
            dout.writeByte(getCopyCounts());

            tagIterator = tags.entrySet().iterator();
            while (tagIterator.hasNext()) {
                Entry entry = (Entry) tagIterator.next();
                // The size above counts chars, so it matches the bytes written only when every key
                // and value char encodes as one byte.
                dout.write((new StringBuffer((String) entry.getKey()).append(":")).toString()
                        .getBytes());
                dout.write((new StringBuffer((String) entry.getValue()).append(",")).toString()
                        .getBytes("ISO-8859-1"));
            }

        } catch (IOException ioe) {
            throw new RingtoneConvertException("Error writing Contents Info Chunk");
        }

        return out.toByteArray();
    }

    /**
     * Returns the Contents class
     * 
     * @return the contentsClass
     */
    public byte getContentsClass()
    {
        return contentsClass;
    }

    /**
     * Sets the Contents class
     * 
     * @param contentsClass
     *            the contentsClass to set
     */
    public void setContentsClass(byte contentsClass)
    {
        this.contentsClass = contentsClass;
    }

    /**
     * Returns the Contents type
     * 
     * @return the contentsType
     */
    public byte getContentsType()
    {
        return contentsType;
    }

    /**
     * Sets the Contents type
     * 
     * @param contentsType
     *            the contentsType to set
     */
    public void setContentsType(byte contentsType)
    {
        this.contentsType = contentsType;
    }

    /**
     * Returns the Contents code type
     * 
     * @return the contentsCodeType
     */
    public byte getContentsCodeType()
    {
        return contentsCodeType;
    }

    /**
     * Sets the Contents code type
     * 
     * @param contentsCodeType
     *            the contentsCodeType to set
     */
    public void setContentsCodeType(byte contentsCodeType)
    {
        this.contentsCodeType = contentsCodeType;
    }

    /**
     * Returns the Copy status
     * 
     * @return the copyStatus
     */
    public byte getCopyStatus()
    {
        return copyStatus;
    }

    /**
     * Sets the Copy status
     * 
     * @param copyStatus
     *            the copyStatus to set
     */
    public void setCopyStatus(byte copyStatus)
    {
        this.copyStatus = copyStatus;
    }

    /**
     * Returns the Copy counts
     * 
     * @return the copyCounts
     */
    public byte getCopyCounts()
    {
        return copyCounts;
    }

    /**
     * Sets the Copy counts
     * 
     * @param copyCounts
     *            the copyCounts to set
     */
    public void setCopyCounts(byte copyCounts)
    {
        this.copyCounts = copyCounts;
    }

    /**
     * Returns the String representation of ContentsInfo object
     */
    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append("ContentsInfo:\n");
        tmp.append("Contents class:").append(contentsClass).append("\n");
        tmp.append("Contents type:").append(contentsType).append("\n");
        tmp.append("Contents code type:").append(contentsCodeType).append("\n");
        tmp.append("Copy status:").append(copyStatus).append("\n");
        tmp.append("Copy count:").append(copyCounts).append("\n");
        tmp.append("Tags: ").append(tags.toString()).append("\n");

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
