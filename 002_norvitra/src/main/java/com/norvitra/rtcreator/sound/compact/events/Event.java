/*
 * Base for the event classes: it holds the event time, which compareTo uses to sort events, and
 * the two-byte IDs that subclasses write. Each subclass turns itself into bytes through getBytes,
 * which is given the delta byte to put first.
 */
package com.norvitra.rtcreator.sound.compact.events;

public abstract class Event implements Comparable {

	private int time;
	
	/**
	 * Each ID starts with 0xFF. Where a subclass passes an ID straight to
	 * ByteArrayOutputStream.write, only its low byte, such as 0xE5, is written.
	 */
	static short channelAssignID = (short) 0xFFE5;
	static short LEDControlID = (short) 0xFFED;
	static short masterTuneID = (short) 0xFFB3;
	static short masterBalanceID = (short) 0xFFB1;
	static short masterVolumeID = (short) 0xFFB0;
	static short NOPID = (short) 0xFFDE;
	static short panportID = (short) 0xFFE3;
	static short pictureControlID = (short) 0xFFEC;
	static short pitchBendID = (short) 0xFFE4;
	static short programChangeID = (short) 0xFFE0;
	static short pitchBendRangeID = (short) 0xFFE7;
	static short textControlID = (short) 0xFFEB;
	static short vibControlID = (short) 0xFFEE;
	static short volumeID = (short) 0xFFE2;
	static short waveChannelPanportID = (short) 0xFFE9;
	static short waveChannelVolumeID = (short) 0xFFE8;
	static short bankChangeID = (short) 0xFFE1;
	static short endOfTrackID = (short) 0xFFDF;
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	/**
	 * Orders by time alone, so events at the same time compare as equal. A non-Event argument
	 * throws ClassCastException from the cast.
	 */
	public int compareTo(Object object) {
		Event e = (Event) object;
		return ((this.getTime() < e.getTime()) ? (-1) : ((this.getTime() == e.getTime()) ? (0) :(1)));
	}
	
	public abstract String toString();
	
	public abstract byte [] getBytes(int runningOffset);
}
