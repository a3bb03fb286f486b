/*
 * Encodes a fine pitch bend as the delta byte, 0xFF and two more bytes. The first holds the
 * channel times 32 plus the high part of half the value, and the second holds the low byte of that
 * half.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class FinePitchBendEvent extends ChannelEvent {

	int finePitchBendValue = 0x1000;
	
	public FinePitchBendEvent() {
		super();
	}
	
	public FinePitchBendEvent(int runningTime, int value, int channelNumber) {
		setTime(runningTime);
		finePitchBendValue = value;
		setChannel(channelNumber);
	}
	
	public FinePitchBendEvent(int value, int channelNumber) {
		finePitchBendValue = value;
		setChannel(channelNumber);
	}

	public String toString() {
		return "[FinePitchBendEvent - Time: " + this.getTime() + " Channel: " + this.getChannel() + " Value: " + this.getFinePitchBendValue() + "]";
	}
	
	/**
	 * With the default 0x1000 on channel 1, half is 0x800, so the bytes after 0xFF are 32 + 8 =
	 * 0x28 and 0x00. The halved value fits beside the channel only while it is below 0x2000.
	 */
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		// channel in the upper bits, then the halved value split over two bytes
		bos.write((getChannel() * 32) + ((finePitchBendValue / 2) >>> 8));
		bos.write((finePitchBendValue / 2));
		
		return bos.toByteArray();
	}

	/**
	 * @return the finePitchBendValue
	 */
	public int getFinePitchBendValue() {
		return finePitchBendValue;
	}
}
