/*
 * Keeps a pitch-bend event both as its two 7-bit data bytes and as the combined 14-bit value. Each
 * setter recomputes the other form so the two stay in step, and encode writes the three-byte
 * message from lsb and msb.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Pitch bend voice event
 * 
 */

public class PitchBendVoiceEvent extends VoiceEvent {

	private short lsb;
	private short msb;
	private short value;

	public PitchBendVoiceEvent() {
		this((short) 0, (short) 0, (short) 0);
	}

	/**
	 * Arguments arrive as lsb then msb, while the private getValue takes msb first.
	 */
	public PitchBendVoiceEvent(short channel, short lsb, short msb) {
		super();
		this.channel = channel;
		this.lsb = lsb;
		this.msb = msb;
		this.value = getValue(msb, lsb);
	}

	public void print() {
		System.out.println("PitchBendVoiceEvt: channel=" + channel + " lsb="
				+ lsb + " msb=" + msb + " value=" + value);
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x0e;
	}

	public short getLsb() {
		return lsb;
	}

	public void setLsb(short lsb) {
		this.lsb = lsb;
		this.value = getValue(msb, lsb);
	}

	public short getMsb() {
		return msb;
	}

	public void setMsb(short msb) {
		this.msb = msb;
		this.value = getValue(msb, lsb);
	}

	/**
	 * Encodes event data into byte array and returns it
	 */
	@Override
	public byte[] encode() {
		byte[] result = new byte[3];
		// The status byte is 0xE0 plus the channel, so channel 2 gives 0xE2. The channel must stay
		// within 0..15 or it carries into the type nibble.
		result[0] = (byte) ((getID() << 4) + channel);
		result[1] = (byte) lsb;
		result[2] = (byte) msb;
		return result;
	}
	
	private short getValue(short msb, short lsb) {
		// Keeps seven bits of each byte, with msb in bits 7 to 13. For example, msb 0x40 and lsb 0
		// give 0x2000 (8192).
		return (short) (((msb << 7) & 0x3f80) | (lsb & 0x7f));
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
		// Splits the other way: 8192 gives lsb 0 and msb 64. Bits above the fourteenth are dropped
		// from the bytes but kept in value.
		this.lsb = (short) (value & 0x7f);
		this.msb = (short) ((value >> 7) & 0x7f);
	}
	
	/**
	 * Equality rests on the channel and the combined value only.
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof PitchBendVoiceEvent
				&& ((PitchBendVoiceEvent) o).getValue() == getValue()
				&& ((PitchBendVoiceEvent) o).getChannel() == getChannel()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String toString() {
		return new String("[PitchBendVoiceEvent: " + "Channel = " + channel + " Value = " + value + " MSB = " + msb
				+ " LSB = " + lsb);
	}
}
