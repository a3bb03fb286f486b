package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Note off voice event, aka Note on with velocity = 0
 * 
 */

public class NoteOffVoiceEvent extends VoiceEvent {

	private short key;
	private short velocity;

	public NoteOffVoiceEvent() {
		super();
		channel = 0;
		key = 0;
		// 0x40 is the velocity used when no arguments are given.
		velocity = 0x40;
	}

	public NoteOffVoiceEvent(short channel, short key, short velocity) {
		super();
		this.channel = channel;
		this.key = key;
		this.velocity = velocity;
	}

	public void print() {
		System.out.println("NoteOffVoiceEvt: channel=" + channel + " key="
				+ key + " velocity=" + velocity);
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x08;
	}

	public short getKey() {
		return key;
	}

	/**
	 * @param key
	 *            The key to set.
	 */
	public void setKey(short key) {
		this.key = key;
	}

	public short getVelocity() {
		return velocity;
	}

	/**
	 * @param velocity
	 *            The velocity to set.
	 */
	public void setVelocity(short velocity) {
		this.velocity = velocity;
	}

	/**
	 * Encodes event data into byte array and returns it
	 */
	@Override
	public byte[] encode() {
		byte[] result = new byte[3];
		// The status byte has the type 0x08 in the high nibble and the channel in the low nibble,
		// so channel 3 gives 0x83. Channel must stay within 0..15 or it carries into the type
		// nibble.
		result[0] = (byte) ((getID() << 4) + channel);
		// Key and velocity keep only their low 8 bits.
		result[1] = (byte) key;
		result[2] = (byte) velocity;
		return result;
	}

	public String toString() {
		return "[NoteOffVoiceEvent: " + "Channel = " + channel + " Key = " + key + " Velocity = " + velocity + "]";
	}

}
