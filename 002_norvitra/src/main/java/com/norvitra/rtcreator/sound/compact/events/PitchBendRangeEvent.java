/*
 * Encodes a pitch bend range on a channel as the delta byte, 0xFF, 0xE7 from pitchBendRangeID and
 * one byte of channel times 64 plus the range value.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class PitchBendRangeEvent extends ChannelEvent {
	
	private int pitchBendRangeValue = 0x0;
	
	public PitchBendRangeEvent() {
		super();
	}
	
	public PitchBendRangeEvent(int time, int value, int channel) {
		setTime(time);
		this.pitchBendRangeValue=value;
		setChannel(channel);
	}
	
	/**
	 * Takes the value first, the reverse of the two-argument PanpotEvent and PitchBendEvent
	 * constructors; time stays 0.
	 */
	public PitchBendRangeEvent(int value, int channel) {
		pitchBendRangeValue = value;
		setChannel(channel);
	}
	
	public String toString() {
		return "[PitchBendRangeEvent Time: " + this.getTime() + " Channel: " + this.getChannel() + " Value: " + pitchBendRangeValue;
		
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(pitchBendRangeID);
		// Channel 1 with range 12 gives 76, 0x4C.
		bos.write((getChannel() * 64) + pitchBendRangeValue);
		
		return bos.toByteArray();
	}

	/**
	 * @return the pitchBendRangeValue
	 */
	public int getPitchBendRangeValue() {
		return pitchBendRangeValue;
	}
}
