/*
 * Holds an octave shift for a channel and writes it as a zero delta time, a command byte with the
 * channel in the top two bits, and a signed shift byte.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class OctaveShiftEvent extends SMAFEvent {
	
	public OctaveShiftEvent(int channel, int shift) {
		super();
		this.channel = channel;
		this.shift = shift;
	}

	/**
	 * The channel must be 0–3 so it fits in the two bits above the six-bit command.
	 */
	public static final int CHANNEL_SHIFT = 6;
	public static final int OCTAVE_SHIFT_COMMAND = 50; // 110010	

	private int channel = 0;
	private int shift = 0;
	
	public void convert(DataOutputStream out) throws IOException {		
		out.writeByte(0);
		out.writeByte((channel << CHANNEL_SHIFT) + OCTAVE_SHIFT_COMMAND);
		// A negative shift is written with its size plus 128, e.g. -2 gives 130 (0x82). A zero or
		// positive shift is written as it is.
		if (shift < 0) {
			out.writeByte(128 - shift);
		} else {
			out.writeByte(shift);
		}
	}

	public String toString() {
		return "("+getDuration()+") "+"[OctaveShift: channel=" + channel + " shift=" + shift + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getShift() {
		return shift;
	}

	public void setShift(int shift) {
		this.shift = shift;
	}
	
	/**
	 * Equal when both channel and shift match.
	 */
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof OctaveShiftEvent)) {
			if ((((OctaveShiftEvent)o).getShift() == this.getShift()) && (((OctaveShiftEvent)o).getChannel() == this.getChannel()))
				return true;
			else return false;
		} else {
			return false;
		}
	}

}
