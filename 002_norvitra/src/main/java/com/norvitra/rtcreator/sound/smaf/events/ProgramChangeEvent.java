/*
 * Holds a program change for a channel and writes it as a zero delta time, a command byte with
 * command 48 and the channel in the top two bits, then the program number.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class ProgramChangeEvent extends SMAFEvent {

	private int channel;
	private int program;

	public static final int CHANNEL_SHIFT = 6;
	public static final int PROGRAM_CHANGE_STATUS = 48; // 110000

	public ProgramChangeEvent(int channel, int program) {
		super();
		this.channel = channel;
		this.program = program;
	}

	public void convert(DataOutputStream out) throws IOException {
		// delta time
		out.writeByte(0);
		// For example, channel 1 gives 64 + 48 = 112. The channel must be 0–3 so it does not
		// overlap the six-bit command.
		out.writeByte((channel << CHANNEL_SHIFT)
				+ PROGRAM_CHANGE_STATUS);
		out.writeByte(program);
	}

	public String toString() {
		return "[ProgramChange: " + "channel="
				+ channel + " prog=" + program + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getProgram() {
		return program;
	}

	public void setProgram(int program) {
		this.program = program;
	}
}
