/*
 * Turns a MIDI program change into a compact one: the program is reduced to six bits and written
 * together with the channel in one byte after 0xFF 0xE0.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class ProgramChangeEvent extends ChannelEvent {

	private int programChangeValue = 0;
	
	public ProgramChangeEvent() {
		super();
	}
	
	public ProgramChangeEvent(int runningTime, int midiProgram, int channelNumber, int midiChannel) {
		setTime(runningTime);
		// The remainder keeps programs within 0–63, so program 70 becomes 6. MIDI channel 9 forces
		// 0 instead.
		programChangeValue = midiProgram % 64;
		setChannel(channelNumber);
		if (midiChannel == 9) {
			//percussion channel
			programChangeValue = 0;
		}
	}
	
	public ProgramChangeEvent(int channelNumber, int value) {
		setChannel(channelNumber);
		programChangeValue = value;
	}

	public String toString() {
		return "[ProgramChangeEvent - Time: " + this.getTime() + " Channel: " + this.getChannel() + " Value: " + this.getProgramChangeValue() + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(0xE0);
		// Channel 2 with program 6 gives 134, 0x86.
		bos.write((getChannel() * 64) + programChangeValue);
		
		return bos.toByteArray();
	}

	/**
	 * @return the programChangeValue
	 */
	public int getProgramChangeValue() {
		return programChangeValue;
	}
}
