/*
 * Holds the raw body of a system-exclusive message. read and setContents keep the caller's array
 * itself, and encode prefixes it with status 0xF0 and a length. clone gives the copy its own
 * array.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

import com.norvitra.common.NumericUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * SysEx event
 * 
 */

public class SysExEvent extends Event {

	byte[] contents = null;

	public SysExEvent() {
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0xf0;
	}

	@Override
	public Event copy() throws CloneNotSupportedException {
		throw new UnsupportedOperationException(
				"Method copy() not yet implemented.");
	}

	public void print() {
		System.out.print("SysEx evt: ");
		System.out.print(contents.length);
		for (int i = 0; i < contents.length; i++) {
			System.out.print(" " + contents[i]);
		}
		System.out.println();
	}

	/**
	 * Encodes event data into byte array and returns it
	 */
	@Override
	public byte[] encode() {
		// With no contents yet, an empty array is returned to stand for no output.
		if (contents == null) {
			return new byte[0];
		}
		byte[] result = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(getID());
			NumericUtils.writeVarLength(this.contents.length, dos);
			dos.write(contents);
			dos.close();
			bos.close();
			result = bos.toByteArray();
		} catch (Exception e) {
			result = new byte[0];
		}
		return result;
	}

	@Override
	public int read(byte[] contents, int packetPos) {
		// packetPos is ignored here. The whole array is taken as the body, and its full length is
		// reported as consumed.
		this.contents = contents;
		return this.contents.length;
	}

	/**
	 * Copy of the sys-ex event with its own contents array
	 */
	public Object clone() {
		Object eventclone = null;
		SysExEvent event = null;
		// super.clone() leaves both events pointing at one array, so the bytes are copied into a
		// fresh array here. This step requires contents to be non-null.
		event = (SysExEvent) super.clone();
		event.contents = new byte[this.contents.length];
		System.arraycopy(this.contents, 0, event.contents, 0, this.contents.length);
		return event;
	}

	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	public String toString() {
		return "[SysExEvent: " + " Contents length = " + contents.length + "]";
	}

}
