/*
 * Holds a channel volume and writes it as a zero delta time, a command byte with command 55 and
 * the channel in the top two bits, then the volume byte.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class VolumeEvent extends SMAFEvent {

	private int channel;
	private int volume;

	public static final int CHANNEL_SHIFT = 6;
	public static final int VOLUME_STATUS = 55; // 110111

	public VolumeEvent(int channel, int volume) {
		super();
		this.channel = channel;
		this.volume = volume;
	}

	public void convert(DataOutputStream out) throws IOException {
		 // delta time
		out.writeByte(0);
		
		// For example, channel 3 gives 192 + 55 = 247. The channel must be 0–3.
		out.writeByte((channel << CHANNEL_SHIFT) + VOLUME_STATUS);
		out.writeByte(volume);
	}

	public String toString() {
		return "[Volume: channel="
				+ channel + " vol=" + volume + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

}
