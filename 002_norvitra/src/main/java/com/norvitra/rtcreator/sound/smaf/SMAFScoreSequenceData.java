/*
 * A sequence data chunk identified by Mtsq. All parsing and writing are inherited, and callers can
 * optionally supply their own event factory.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.sound.smaf.events.EventFactory;

public class SMAFScoreSequenceData extends SMAFSequenceData
{
    public SMAFScoreSequenceData()
    {
        super();
    }

    public SMAFScoreSequenceData(EventFactory eventFactory)
    {
        super(eventFactory);
    }

    public byte[] getChunkId()
    {
        return "Mtsq".getBytes();
    }
}
