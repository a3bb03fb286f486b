/*
 * Represents a program change on one channel. It is read from a single data byte and written back
 * as a two-byte message of status and program number.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

import com.norvitra.common.NumericUtils;

/**
 * PrgChange voice event
 * 
 */

public class ProgramChangeEvent extends VoiceEvent {

	private short program;

	public ProgramChangeEvent() {
		super();
		channel = 0;
		program = 0;
	}

	public ProgramChangeEvent(short channel, short program) {
		super();
		this.channel = channel;
		this.program = program;
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x0c;
	}

	/**
	 * Copying is not supported; the call always throws UnsupportedOperationException rather than
	 * the declared CloneNotSupportedException.
	 */
	@Override
	public Event copy() throws CloneNotSupportedException {
		throw new UnsupportedOperationException(
				"Method copy() not yet implemented.");
	}

	@Override
	public void print() {
		System.out.println("ProgramChangeVoiceEvt: channel=" + channel
				+ " program=" + program);
	}

	/**
	 * Reads data from byte array and updates event data
	 */
	@Override
	public int read(byte[] data, int offset) {
		short program = this.program;
		// Consumes only the byte at offset, converted by NumericUtils.getPositiveFromByte. It
		// returns 1 so the caller can advance its read position by exactly one byte.
		this.program = NumericUtils.getPositiveFromByte(data[offset]);
		return 1;
	}

	public short getProgram() {
		return program;
	}

	/**
	 * @param program
	 *            The program to set.
	 */
	public void setProgram(short program) {
		this.program = program;
	}

	/**
	 * Encodes event data into byte array and returns it
	 */
	@Override
	public byte[] encode() {
		byte[] result = new byte[2];
		// The status byte is 0xC0 plus the channel, so channel 3 with program 5 encodes as 0xC3
		// 0x05. The channel must stay within 0..15 so it does not spill into the type nibble.
		result[0] = (byte) ((getID() << 4) + channel);
		result[1] = (byte) program;
		return result;
	}

	/**
	 * Two events are equal when both program and channel match.
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof ProgramChangeEvent && ((ProgramChangeEvent) o).getProgram() == getProgram()
				&& ((ProgramChangeEvent) o).getChannel() == getChannel()) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return new String("[ProgramChangeEvent: " + "Channel = " + channel + " Program number = " + program);
	}
}
