/*
 * Specializes SMAFSetupData by returning its own four-byte chunk ID, and supplies a
 * HandyEventFactory when no event factory is given.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.sound.smaf.events.EventFactory;
import com.norvitra.rtcreator.sound.smaf.events.HandyEventFactory;

/**
 * This class defines PCM Setup Data of SMAF format
 *
 *
 */
public class SMAFPCMSetupData extends SMAFSetupData {

	public SMAFPCMSetupData() {
		// Chains to the factory constructor so both constructors share a single initialization
		// path.
		this(new HandyEventFactory());
	}

	public SMAFPCMSetupData(EventFactory eventFactory) {
		super(eventFactory);
	}

	public byte[] getChunkId()
    {
        return "Atsu".getBytes();
    }
}
