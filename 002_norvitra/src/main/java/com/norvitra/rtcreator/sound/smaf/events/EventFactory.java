package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An EventFactory class.
 */
public abstract class EventFactory {
    /**
     * Set by each createEvent() call to the bytes that event used, excluding the delta time. It is
     * meaningful only right after a call.
     */
    protected int bytesRead = 0;

    public int getBytesRead() {
        return bytesRead;
    }

    /**
     * Creates an event from the stream.
     * bytesRead is set to the number of bytes used for this event.
     * @param stream Stream to read from.
     * @return Event
     */
    public abstract SMAFEvent createEvent(DataInputStream stream)
        throws IOException;

    /**
     * Returns the delta time read from the current stream.
     *
     * @return int indicating deltaTime.
     */
    public abstract int getDeltaTime(DataInputStream stream)
        throws IOException;

    /**
     * Bytes used for writing delta time.
     * @param deltaTime Number of ticks for delta time length.
     * @return Number of bytes used.
     */
    public abstract int getDeltaTimeLength(int deltaTime);

    /**
     * Writes deltaTime specified.
     *
     * @param deltaTime Delta time value to write.
     * @param stream Stream write to.
     * @return Integer indicating number of bytes written.
     * @throws IOException Throws Exception.
     */
    public abstract int writeDeltaTime(int deltaTime, DataOutputStream stream)
        throws IOException;

    /**
     * Writes end of sequence event flag.
     *
     * @param stream Stream to write to.
     * @throws IOException Throws Exception.
     */
    public abstract void writeEOS(DataOutputStream stream)
        throws IOException;
}
