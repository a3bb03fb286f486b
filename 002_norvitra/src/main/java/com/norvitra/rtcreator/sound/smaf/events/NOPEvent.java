/*
 * Stands for a no-op meta event, written as the two bytes 0xFF 0x00, which matches the 2 bytes
 * both factories count when they read one.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NOPEvent extends SMAFEvent {

	public static byte getId() {
		return 0x00;
	}

	public int parse(DataInputStream in) throws IOException {
		return 0; // nothing to read
	}

	public void convert(DataOutputStream out) throws IOException {
		out.writeByte(0xFF);
		out.writeByte(getId());
	}

	public String toString() {
		return "NOP";
	}

}
