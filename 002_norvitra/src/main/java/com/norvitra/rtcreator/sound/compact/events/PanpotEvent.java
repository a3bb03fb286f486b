/*
 * Encodes a pan position on a channel as the delta byte, 0xFF, 0xE3 and one byte of channel times
 * 64 plus the pan value, which defaults to 0x20.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class PanpotEvent extends ChannelEvent {
	
	private int panpotValue = 0x20;
	
	public PanpotEvent() {
		super();
	}
	
	public PanpotEvent(int time, int value, int channel) {
		setTime(time);
		this.panpotValue=value;
		setChannel(channel);
	}
	
	/**
	 * Takes the channel first, the reverse of PitchBendRangeEvent's two-argument constructor.
	 */
	public PanpotEvent(int channel,int value) {
		setChannel(channel);
		panpotValue = value;
	}
	
	public String toString() {
		return "[PanpotEvent - Time: " + this.getTime() + " Channel: " + this.getChannel() + " Value: " + this.getPanpotValue() + " ]";
		
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(0xE3);
		// Channel 1 with the default 0x20 gives 96, 0x60.
		bos.write((getChannel() * 64) + panpotValue);
		
		return bos.toByteArray();
	}


	/**
	 * @return the panpotValue
	 */
	public int getPanpotValue() {
		return panpotValue;
	}
}
