package com.norvitra.rtcreator.sound.iff;

/**
 * Parent chunks arrive before their sub-chunks, so nesting must be rebuilt from the sizes. After
 * an exception nothing more arrives.
 */
public interface Handler {
    /**
     * New Chunk was parsed
     * 
     *             For parent chunks this method is called right after
     *             the header was read, before any of their sub-chunks.
     * @param chunk parsed chunk
     */
    public void chunk(Chunk chunk);

    /**
     * Error occurred while parsing
     * @param e exception thrown during parsing
     */
    public void exception(Exception e);
}
