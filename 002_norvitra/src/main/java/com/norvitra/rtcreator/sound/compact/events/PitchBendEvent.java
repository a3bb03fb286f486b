/*
 * Encodes a coarse pitch bend on a channel as the delta byte, 0xFF, 0xE4 from pitchBendID and one
 * byte of channel times 64 plus the bend value.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class PitchBendEvent extends ChannelEvent {

	private int pitchBendValue = 0x20;
	
	public PitchBendEvent() {
		super();
	}
	
	public PitchBendEvent(int time, int value, int channel) {
		setTime(time);
		this.pitchBendValue = value;
		setChannel(channel);
	}
	
	public PitchBendEvent(int channel, int value) {
		setChannel(channel);
		pitchBendValue = value;
	}
	
	public String toString() {
		return "[PitchBendEvent Time: " + this.getTime() + " Channel: " + this.getChannel() + " Value: " + this.getPitchBendValue() + " ]";
		
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(pitchBendID);
		// Channel 3 with 0x20 gives 224, 0xE0. Values of 64 or more spill into the channel bits.
		bos.write((getChannel() * 64) + pitchBendValue);
		
		return bos.toByteArray();
	}

	/**
	 * @return the pitchBendValue
	 */
	public int getPitchBendValue() {
		return pitchBendValue;
	}
}
