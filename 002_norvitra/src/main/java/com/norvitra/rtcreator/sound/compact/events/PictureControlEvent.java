/*
 * Encodes a picture control command as the delta byte, 0xFF, 0xEC from pictureControlID and the
 * control value, with no channel field.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class PictureControlEvent extends Event {

	private int controlValue = 0x0;
	
	public PictureControlEvent() {
		super();
	}
	
	public PictureControlEvent(int time, int value) {
		setTime(time);
		this.controlValue = value;
	}
	
	public String toString() {
		return "[PictureControlEvent Time:"+getTime()+" Value:"+controlValue;
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		// Only the low byte of the short ID is written.
		bos.write(pictureControlID);
		bos.write(controlValue);
		
		return bos.toByteArray();
	}
}
