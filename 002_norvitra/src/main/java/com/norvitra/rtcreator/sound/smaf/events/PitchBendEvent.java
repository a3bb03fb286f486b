/*
 * Holds a pitch bend for a channel and writes it with a zero delta time. A value that is a
 * multiple of 8 goes into one command byte; any other value writes command 52 and then the pitch
 * byte. PCMEventFactory reads both forms back.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class PitchBendEvent extends SMAFEvent {

	public PitchBendEvent(int channel, int pitch) {
		super();
		this.channel = channel;
		this.pitch = pitch;
	}

	private int channel;
	private int pitch;
	/**
	 * The channel must be 0–3 so it fits in the top two bits.
	 */
	public static final int CHANNEL_SHIFT = 6;
	public static final int PITCH_BEND_STATUS = 52; // 110100

	public void convert(DataOutputStream out) throws IOException {
		// multiples of 8 fit in the single-byte command
		if ((( pitch & 0x07) == 0)) {
			convertShort(out);				
		} else {
			convertLong(out);
		}
	}

	public void convertLong(DataOutputStream out) throws IOException {
//		 delta time
		out.writeByte(0);
		// For example, channel 1 with pitch 41 writes 0, then 64 + 52 = 116, then 41.
		out.writeByte((channel << CHANNEL_SHIFT) + PITCH_BEND_STATUS);
		out.writeByte(pitch);
	}

	public void convertShort(DataOutputStream out) throws IOException {
//		 delta time
		out.writeByte(0);
		// The byte is 16 plus pitch / 8, e.g. pitch 40 on channel 0 gives 21. PCMEventFactory
		// reads high part 1 and low part 5 back as 40.
		out.writeByte((channel << CHANNEL_SHIFT) + 16 + (pitch >> 3));
	}

	public String toString() {
		return "[PitchBend: " + "channel="
				+ channel + " pitch=" + pitch + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getPitch() {
		return pitch;
	}

	public void setPitch(int pitch) {
		this.pitch = pitch;
	}
	
	/**
	 * Equal when both channel and pitch match.
	 */
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof PitchBendEvent)) {
			if ((((PitchBendEvent)o).getPitch() == this.getPitch()) && (((PitchBendEvent)o).getChannel() == this.getChannel()))
				return true;
			else return false;
		} else {
			return false;
		}
	}

}
