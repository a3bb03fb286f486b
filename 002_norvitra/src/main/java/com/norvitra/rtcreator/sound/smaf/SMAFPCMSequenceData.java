package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.sound.smaf.events.EventFactory;

/**
 * This class defines PCM Sequence Data of SMAF format
 *
 *
 */
public class SMAFPCMSequenceData extends SMAFSequenceData {

	public SMAFPCMSequenceData() {
		super();
	}

	public SMAFPCMSequenceData(EventFactory eventFactory)
	{
		super(eventFactory);
	}

	/**
	 * Only the chunk ID differs from the inherited sequence data behaviour.
	 */
	public byte[] getChunkId()
    {
        return "Atsq".getBytes();
    }
}
