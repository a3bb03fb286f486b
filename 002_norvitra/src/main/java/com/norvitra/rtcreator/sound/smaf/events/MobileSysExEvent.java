/*
 * Holds a mobile-standard system exclusive message. It reads a variable-length size and then that
 * many data bytes, and writes them back in the same form after the 0xF0 status.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.DataOutputStream;
import java.io.IOException;

public class MobileSysExEvent extends SMAFEvent {

	private byte[] data = null;

	public MobileSysExEvent() {
	}

	public MobileSysExEvent(byte[] data) {
		this.setData(data);
	}

	public static final byte SYSEX_EVENT_STATUS = (byte) 0xF0;

	public static byte getId() {
		return SYSEX_EVENT_STATUS;
	}

	/**
	 * Returns the bytes it consumed, the length prefix plus the data; the factory adds 1 for the
	 * status byte. For example, 10 data bytes with a one-byte prefix gives 11.
	 */
	public int parse(DataInputStream in) throws IOException {
		int size = NumericUtils.readVarLength(in);
		// A negative size is rejected before any buffer is sized from it.
		if (size < 0) {
			throw new RingtoneParseException("Invalid SysEx length");
		}
		data = readData(in, size);
		return size + NumericUtils.varLengthBytes(size);
	}

	/**
	 * Reads in chunks of at most 8192 bytes, so memory grows with the bytes actually read rather
	 * than with the declared size. A size of 0 skips the loop and gives an empty array. A stream
	 * that ends early throws EOFException.
	 */
	private static byte[] readData(DataInputStream in, int size) throws IOException {
		byte[] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Requires data to be set, either by parse or by a setter.
	 */
	public void convert(DataOutputStream out) throws IOException {
		out.writeByte(this.getId());
		NumericUtils.writeVarLength(data.length, out);
		out.write(data);
	}

	/**
	 * Prints each byte as a signed decimal value followed by a space.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(data[i] + " ");
		}
		return "[MobileSysExEvent: " + sb.toString() + "]";
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

}
