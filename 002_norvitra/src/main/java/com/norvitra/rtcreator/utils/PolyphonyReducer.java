/*
 * Contracts for lowering the number of voices that sound at once, either in a single part or in
 * one part, chosen by index, of a ringtone.
 */
package com.norvitra.rtcreator.utils;

import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;

public interface PolyphonyReducer {
	public abstract Part reducePolyphony(Part part, int maxVoices);
	public abstract PolyRingtone reducePolyphony(PolyRingtone ring, int index, int maxVoices);
}
