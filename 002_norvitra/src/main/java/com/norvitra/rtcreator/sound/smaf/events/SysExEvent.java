/*
 * Holds a system exclusive message for PCM tracks, read and written with a one-byte length.
 * PCMEventFactory reads the 0xFF 0xF0 prefix before calling parse, and convert writes that prefix
 * back.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SysExEvent extends SMAFEvent {

	private byte[] data = null;

	public SysExEvent() {
	}

	public SysExEvent(byte[] data) {
		this.setData(data);
	}

	public static final byte SYSEX_EVENT_STATUS = (byte) 0xF0;

	public static byte getId() {
		return SYSEX_EVENT_STATUS;
	}

	public int parse(DataInputStream in) throws IOException {
		// A single unsigned length byte limits the data to 255 bytes.
		int size = in.readUnsignedByte();
		data = new byte[size];
		in.read(data, 0, size);
		// The extra 1 counts the length byte, e.g. 4 data bytes gives 5.
		return size + 1;
	}

	public void convert(DataOutputStream out) throws IOException {
		// FF F0 prefix, then length and data
		out.writeByte(0xFF);
		out.writeByte(this.getId());
		// writeByte keeps only the low eight bits, so data must be no longer than 255 bytes for
		// the length to read back correctly.
		out.writeByte(data.length);
		out.write(data);
	}

	public String toString() {
		return "SysEx";
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

}
