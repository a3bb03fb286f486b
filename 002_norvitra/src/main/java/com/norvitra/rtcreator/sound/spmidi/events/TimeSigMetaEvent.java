/*
 * Holds a time signature as four numbers and encodes it as a seven-byte meta event. The bytes are
 * the marker, type 0x58, length 4, the numerator, the denominator's exponent, then cpmt and npc as
 * given.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * TimeSig meta event
 * 
 */

public class TimeSigMetaEvent extends MetaEvent {
	private short numerator;
	private short denominator;
	private short cpmt;
	private short npc;
	private byte[] timeSig;

	public TimeSigMetaEvent() {
		super();
	}

	/**
	 * The denominator is taken as its actual value, such as 4 or 8, and is converted to an
	 * exponent only in encode.
	 */
	public TimeSigMetaEvent(short numerator, short denominator, short cpmt,
			short npc) {
		super();
		this.numerator = numerator;
		this.denominator = denominator;
		this.cpmt = cpmt;
		this.npc = npc;
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x58;
	}

	/**
	 * @return Returns the timeSig.
	 */
	public byte[] getTimeSig() {
		return timeSig;
	}

	/**
	 * @param timeSig
	 *            The timeSig to set.
	 */
	public void setTimeSig(byte[] timeSig) {
		this.timeSig = timeSig;
	}

	public short getNumerator() {
		return numerator;
	}

	public void setNumerator(short numerator) {
		this.numerator = numerator;
	}

	public short getDenominator() {
		return denominator;
	}

	public void setDenominator(short denominator) {
		this.denominator = denominator;
	}

	public short getCpmt() {
		return cpmt;
	}

	public void setCpmt(short cpmt) {
		this.cpmt = cpmt;
	}

	public short getNpc() {
		return npc;
	}

	public void setNpc(short npc) {
		this.npc = npc;
	}

	public void print() {
		System.out.println("TimeSigMetaEvt: num=" + numerator + " denom="
				+ denominator + " cpmt=" + cpmt + " npc=" + npc);
	}

	public byte[] encode() {
		byte[] temp = new byte[7];
		temp[0] = (byte) super.getID();
		temp[1] = (byte) getID();
		temp[2] = 4;
		temp[3] = (byte) numerator;
		// denominator is stored as a power of two
		int t = 0;
		int tempDenominator = denominator;
		// Counts right shifts until the value reaches 1 or below, giving the base-2 exponent; for
		// example, 8 goes to 4, 2, 1, so t is 3. A value that is not a power of two rounds down (6
		// gives 2), and 0 or 1 give 0.
		while (tempDenominator > 1) {
			tempDenominator = tempDenominator >> 1;
			t++;
		}
		// Like the other fields, the result is cast to a byte, so only its low eight bits are
		// kept.
		temp[4] = (byte) t;
		temp[5] = (byte) cpmt;
		temp[6] = (byte) npc;
		return temp;
	}

	@Override
	public String toString() {
		return "[TimeSigMetaEvent: " + " Numerator = " + numerator
				+ " Denominator = " + denominator + " Cpmt = " + cpmt
				+ " Npc = " + npc + "]";
	}

}
