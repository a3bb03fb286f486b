package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.RingtoneConvertException;

/**
 * An interface for the SMAF Chunk definition
 * 
 * 
 */
public interface SMAFChunk
{

    /**
     * Returns the 4-bytes chunk ID
     * 
     */
    public byte[] getChunkId();

    /**
     * Writes the chunk data as byte array
     * 
     */
    public byte[] convert() throws RingtoneConvertException;
}
