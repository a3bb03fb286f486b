/*
 * Base for channel messages that holds the channel which subclasses add to their status byte. Its
 * own getID, copy and read throw UnsupportedOperationException, and encode returns an empty array,
 * so subclasses override what they use.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Base class for the voice midievent.
 * 
 */

public class VoiceEvent extends Event {

	/**
	 * Expected within 0..15, since subclasses add it to the type shifted into the high nibble.
	 */
	protected short channel;

	public VoiceEvent() {
	}

	public short getID() {
		throw new UnsupportedOperationException(
				"Method getID() not yet implemented.");
	}

	public Event copy() throws CloneNotSupportedException {
		throw new UnsupportedOperationException(
				"Method copy() not yet implemented.");
	}

	public void print() {
		System.out.println("VoiceEvt");
	}

	public byte[] encode() {
		byte[] result = new byte[0];
		return result;
	}

	public int read(byte[] data, int offset) {
		throw new UnsupportedOperationException(
				"Method read() not yet implemented.");
	}

	public short getChannel() {
		return channel;
	}

	/**
	 * @param channel
	 *            The channel to set.
	 */
	public void setChannel(short channel) {
		this.channel = channel;
	}

}
