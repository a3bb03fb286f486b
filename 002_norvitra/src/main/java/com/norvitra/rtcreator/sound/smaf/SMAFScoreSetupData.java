/*
 * A setup data chunk identified by Mtsu, with reading and writing inherited from SMAFSetupData.
 * When no factory is given, events are decoded with a HandyEventFactory.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.sound.smaf.events.EventFactory;
import com.norvitra.rtcreator.sound.smaf.events.HandyEventFactory;

public class SMAFScoreSetupData extends SMAFSetupData
{
    public SMAFScoreSetupData()
    {
        super(new HandyEventFactory());
    }

    public SMAFScoreSetupData(EventFactory eventFactory)
    {
        super(eventFactory);
    }

    public byte[] getChunkId()
    {
        return "Mtsu".getBytes();
    }
}
