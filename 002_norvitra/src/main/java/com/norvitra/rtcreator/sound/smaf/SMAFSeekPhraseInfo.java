/*
 * Keeps a seek and phrase info chunk as raw bytes. parse stores the body after the id and size
 * verbatim and takes a start value from the first "st:" tag it finds. convert writes the same
 * bytes back behind the id and length, and subclasses supply only the chunk id.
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
import java.nio.charset.StandardCharsets;

public abstract class SMAFSeekPhraseInfo implements SMAFChunk
{
    private byte[] data = null;
    
    private int length = 0;
    
    private int start = 0;
    
    public int parse(byte[] bs, int offset) throws RingtoneParseException
    {
        // Returning 0 when the id is absent lets callers treat this chunk as optional and keep
        // their offset.
        if (!NumericUtils.arraysMatch(bs, getChunkId(), offset))
            return 0;
        else
            offset += getChunkId().length;

        bs = NumericUtils.partOfArray(bs, offset);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));

        int size = 0;
        try
        {
            size = dis.readInt();
            offset += 4;
            // A negative size, or one larger than the bytes left after the size field, throws. The
            // single read below then fills data completely.
            if (size < 0 || size > dis.available())
            {
                throw new RingtoneParseException("Invalid Seek & Phrase Info Chunk size");
            }
            data = new byte[size];
            dis.read(data);            

            //parse the start time of the phrase
            String dataString = new String(data, StandardCharsets.ISO_8859_1);
            int stIndex = dataString.indexOf("st:");
            
            if (stIndex >= 0)
            {
                stIndex += 3; //the data starts after the colon
                int maxLength = 4;
                
                // Fewer than four chars after the tag make substring throw
                // StringIndexOutOfBoundsException, which this method does not catch.
                byte[] phraseByteTimes = 
                    dataString.substring(stIndex, stIndex + maxLength).getBytes(StandardCharsets.ISO_8859_1);
                
                if (phraseByteTimes.length == maxLength)
                {
                    // Builds a big-endian unsigned 32-bit value; for example, bytes 00 00 01 2C
                    // give 300. Without a tag, start stays 0.
                    int phraseByteTimesInt = phraseByteTimes[0] & 0xFF;
                    phraseByteTimesInt <<= 8;
                    phraseByteTimesInt |= phraseByteTimes[1] & 0xFF;
                    phraseByteTimesInt <<= 8;
                    phraseByteTimesInt |= phraseByteTimes[2] & 0xFF;
                    phraseByteTimesInt <<= 8;
                    phraseByteTimesInt |= phraseByteTimes[3] & 0xFF;
                    
                    start = phraseByteTimesInt;
                }
            }

        } catch (IOException ioe)
        {
            throw new RingtoneParseException("Error reading Seek & Phrase Info Chunk");
        }

        return size + 4 + 4;
    }

    public byte[] convert() throws RingtoneConvertException
    {
        // A chunk that was never parsed produces no bytes, so it is left out of the output.
        if (data != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
            DataOutputStream dos = new DataOutputStream(baos);
            try
            {
                dos.write(getChunkId());
                dos.writeInt(data.length);
                dos.write(data);
    
            } catch (IOException ioe)
            {
                throw new RingtoneConvertException("Error writing Seek & Phrase Info Chunk");
            }
    
            return baos.toByteArray();
        }
        return new byte[0];
    }

    @Override
    public String toString()
    {
        return "[Seek&Phrase Info]";
    }

    /**
     * @param length The length to set.
     */
    public void setLength(int length)
    {
        this.length = length;
    }
    
    public int getStart()
    {
        return start;
    }
}
