/*
 * Receives each chunk Parser reads, in stream order, or the error.
 */
package com.norvitra.rtcreator.sound.riff;

public interface Handler {
    void chunk(Chunk chunk);
    void exception(Exception e);
}
