/*
 * Holds a modulation setting for a channel and writes it as a control event with a zero delta
 * time. The channel goes in the top two bits of the command byte. Values that have a one-byte
 * short code use the short form; all others write the command and then the value.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class ModulationEvent extends SMAFEvent {

	public ModulationEvent(int channel, int modulation) {
		super();
		this.channel = channel;
		this.modulation = modulation;
	}

	/**
	 * Shifting by 6 leaves the low six bits for the command, so the channel must be 0–3.
	 */
	public static final int CHANNEL_SHIFT = 6;
	public static final int LONG_MODULATION_COMMAND = 51; // 110011
	public static final int SHORT_MODULATION_COMMAND = 32; // 100000

	private int channel = 0;
	private int modulation = 0;

	public void convert(DataOutputStream out) throws IOException {
		// Only multiples of 8 can be short. 88, 104 and 120 would share a short code with 80, 96
		// and 112, because (m >> 4) + 6 drops bit 3, so they go long so the exact value is kept.
		if (((modulation & 0x07) != 0) || modulation == 88 || modulation == 104 || modulation == 120) { // values without a short form
			convertLong(out);
		} else {
			convertShort(out);
		}
	}

	public void convertLong(DataOutputStream out) throws IOException {
		/* DeltaTime */out.writeByte(0);
		out.writeByte((channel << CHANNEL_SHIFT)
				+ LONG_MODULATION_COMMAND);
		out.writeByte(modulation);
	}

	public void convertShort(DataOutputStream out) throws IOException {
		/* DeltaTime */out.writeByte(0);
		// Below 80 the code is (m >> 3) + 1, e.g. 16 gives 3 and 0 gives 1. From 80 it is (m >> 4)
		// + 6, e.g. 80 gives 11 and 96 gives 12. The byte is (channel << 6) + 32 + code.
		int code = (modulation < 80) ? ((modulation >> 3) + 1) // should
																// never be 0!
				: ((modulation >> 4) + 6);
		out.writeByte((channel << CHANNEL_SHIFT)
				+ SHORT_MODULATION_COMMAND + code);
	}

	public String toString() {
		return "[Modulation: channel=" + channel + " mod=" + modulation + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getModulation() {
		return modulation;
	}

	public void setModulation(int modulation) {
		this.modulation = modulation;
	}
	
	/**
	 * Equal when both channel and modulation match.
	 */
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof ModulationEvent)) {
			if ((((ModulationEvent)o).getModulation() == this.getModulation()) && (((ModulationEvent)o).getChannel() == this.getChannel()))
				return true;
			else return false;
		} else {
			return false;
		}
	}

}
