/*
 * Marks the end of a track with the delta byte followed by 0xFF 0xDF 0x00; the first two bytes
 * match endOfTrackID in Event.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class EndOfTrackEvent extends Event {

	public EndOfTrackEvent() {
		super();
	}
	
	public EndOfTrackEvent(int runningTime) {
		setTime(runningTime);
	}
	
	public String toString() {
		return "[EndOfTrackEvent - Time: " + this.getTime() + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(0xDF);
		bos.write(0x00);
		
		return bos.toByteArray();
	}

}
