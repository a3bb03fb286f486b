/*
 * Holds a mobile-standard program change and writes it as status 0xC0 plus channel, then the
 * program byte. No delta time is written here.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class MobileProgramChangeEvent extends SMAFEvent {
	
	private int channel;
	private int program;

	public MobileProgramChangeEvent(int channel, int program) {
		super();
		this.channel = channel;
		this.program = program;
	}
	
	public void convert(DataOutputStream out) throws IOException {
		// Channel 1 gives 193 (0xC1); the channel must be 0–15 so it stays inside the low nibble.
		out.writeByte(192 + channel);
		out.writeByte(program);
	}
	
	public String toString() {
		return "[ProgramChange: "
				+ "channel=" + channel + " prog=" + program + "]";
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
