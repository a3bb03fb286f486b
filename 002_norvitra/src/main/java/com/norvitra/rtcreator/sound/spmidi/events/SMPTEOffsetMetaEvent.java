/*
 * Holds an SMPTE offset as five separate time fields and encodes it as a fixed eight-byte meta
 * event. The bytes are the inherited meta marker, type 0x54, length 5, then hour, minute, second,
 * frames and fractional frames in that order.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * SMPTE Offset meta event
 * 
 */

public class SMPTEOffsetMetaEvent extends MetaEvent {

	private short hour;
	private short minute;
	private short second;
	private short frames;
	private short fract;

	public SMPTEOffsetMetaEvent() {
		super();
		// The chained assignment zeroes all five fields.
		hour = minute = second = frames = fract = 0;
	}

	public SMPTEOffsetMetaEvent(short hour, short minute, short second,
			short frames, short fract) {
		super();
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.frames = frames;
		this.fract = fract;
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x54;
	}

	/**
	 * Replaces all five fields at once, in the same order as their encoded bytes.
	 */
	public void setSmpteOffset(short hour, short min, short sec, short fr,
			short ff) {
		this.hour = hour;
		this.minute = min;
		this.second = sec;
		this.frames = fr;
		this.fract = ff;
	}

	/**
	 * @return Returns the hour.
	 */
	public short getHour() {
		return hour;
	}

	/**
	 * @return Returns the minute.
	 */
	public short getMinute() {
		return minute;
	}

	/**
	 * @return Returns the second.
	 */
	public short getSecond() {
		return second;
	}

	/**
	 * @return Returns the frames.
	 */
	public short getFrames() {
		return frames;
	}

	/**
	 * @return Returns the fract.
	 */
	public short getFract() {
		return fract;
	}

	public void print() {
		System.out.println("SMPTEOffsetMetaEvt: hour=" + hour + " min="
				+ minute + " sec=" + second + " fr=" + frames + " ff=" + fract);
	}

	public byte[] encode() {
		byte[] temp = new byte[8];
		temp[0] = (byte) super.getID();
		temp[1] = (byte) getID();
		// The length byte counts only the five time fields that follow, not the marker, the type
		// or itself.
		temp[2] = 5;
		// Each field is cast to a byte, so only its low eight bits are written, and no range check
		// happens here.
		temp[3] = (byte) hour;
		temp[4] = (byte) minute;
		temp[5] = (byte) second;
		temp[6] = (byte) frames;
		temp[7] = (byte) fract;
		return temp;
	}

	@Override
	public String toString() {
		return "[SMPTEOffsetMetaEvent: " + " Hour = " + hour + " Minute = "
				+ minute + " Second = " + second + " Frames = " + frames
				+ " Fract = " + fract + "]";
	}

}
