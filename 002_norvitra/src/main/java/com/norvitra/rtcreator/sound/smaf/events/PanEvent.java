/*
 * Holds a pan position for a channel and writes it as a zero delta time, a command byte with the
 * channel in the top two bits and command 58, then the position.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class PanEvent extends SMAFEvent {

	private int channel;
	private int position;

	public static final int CHANNEL_SHIFT = 6;
	public static final int PAN_STATUS = 58; // 111010
	
	public PanEvent(int channel, int position) {
		super();
		this.channel = channel;
		this.position = position;
	}

	public void convert(DataOutputStream out) throws IOException {
		out.writeByte(0);
		// For example, channel 2 gives 128 + 58 = 186. The channel must be 0–3 to stay above the
		// six-bit command.
		out.writeByte((channel << CHANNEL_SHIFT) + PAN_STATUS);
		out.writeByte(position);
	}

	public String toString() {
		return "[Pan: channel=" + channel
				+ " position=" + position + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Equal when both channel and position match.
	 */
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof PanEvent)) {
			if ((((PanEvent)o).getPosition() == this.getPosition()) && (((PanEvent)o).getChannel() == this.getChannel()))
				return true;
			else return false;
		} else {
			return false;
		}
	}

}
