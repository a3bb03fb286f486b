/*
 * Carries a sequence number and writes it as a five-byte meta event: marker, type 0x00, length 2,
 * then the number big-endian.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Sequence number meta event
 * 
 */

public class SeqNumMetaEvent extends MetaEvent {

	short number = 0;

	public SeqNumMetaEvent() {
	}

	public SeqNumMetaEvent(short number) {
		super();
		this.number = number;
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x00;
	}

	public short getNumber() {
		return number;
	}

	/**
	 * @param number
	 *            The number to set.
	 */
	public void setNumber(short number) {
		this.number = number;
	}

	public void print() {
		System.out.println("SeqNumMetaEvt: " + number);
	}

	public byte[] encode() {
		byte[] temp = new byte[5];
		temp[0] = (byte) super.getID();
		temp[1] = (byte) getID();
		temp[2] = 2;
		// The high byte comes first, so 258 (0x0102) gives 0x01 then 0x02.
		temp[3] = (byte) (number >> 8);
		temp[4] = (byte) (number & 0xff);
		return temp;
	}

	@Override
	public String toString() {
		return "[SeqNumMetaEvent: " + " Number = " + number + "]";
	}
}
