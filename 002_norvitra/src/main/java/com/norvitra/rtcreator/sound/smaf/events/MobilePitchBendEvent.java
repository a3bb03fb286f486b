/*
 * Holds one pitch bend for a channel and writes it as three bytes: the status with the channel in
 * its low bits, then the low and the high seven bits of the bend.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class MobilePitchBendEvent extends SMAFEvent {

	private int channel;
	private int lsb;
	private int msb;

	public MobilePitchBendEvent(int channel, int lsb, int msb) {
		super();
		this.channel = channel;
		this.lsb = lsb;
		this.msb = msb;
	}

	public void convert(DataOutputStream out) throws IOException {
		// 224 is 0xE0; in the standard 14-bit bend, lsb 0 and msb 64 give the centre value 8192.
		out.writeByte(224 + channel);
		out.writeByte(lsb);
		out.writeByte(msb);
	}

	public String toString() {
		return "[PitchBend: "
				+ "channel=" + channel + " lsb=" + lsb + " msb=" + msb + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getLsb() {
		return lsb;
	}

	public void setLsb(int lsb) {
		this.lsb = lsb;
	}

	public int getMsb() {
		return msb;
	}

	public void setMsb(int msb) {
		this.msb = msb;
	}
}
