/*
 * Holds a tempo value and encodes it as a six-byte meta event: marker, type 0x51, length 3, then
 * the value as three big-endian bytes.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Tempo meta event
 * 
 */

public class TempoMetaEvent extends MetaEvent {
	private int tempoMS;

	public TempoMetaEvent() {
		super();
	}

	public TempoMetaEvent(int tempoMS) {
		super();
		this.tempoMS = tempoMS;
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x51;
	}

	public int getTempoMS() {
		return tempoMS;
	}

	/**
	 * @param tempoMS
	 *            The tempoMS to set.
	 */
	public void setTempoMS(int tempoMS) {
		this.tempoMS = tempoMS;
	}

	public void print() {
		System.out.println("TempoMetaEvt: " + tempoMS);
	}

	public byte[] encode() {
		byte[] temp = new byte[6];
		temp[0] = (byte) super.getID();
		temp[1] = (byte) getID();
		temp[2] = 3;
		// Only the low 24 bits survive, so 500000 (0x07A120) becomes 0x07, 0xA1, 0x20.
		temp[3] = (byte) (tempoMS >> 16);
		temp[4] = (byte) ((tempoMS & 0xffff) >> 8);
		temp[5] = (byte) (tempoMS & 0xff);
		return temp;
	}

	@Override
	public String toString() {
		return "[TempoMetaEvent: " + " TempoMS: " + tempoMS + "]";
	}
}
