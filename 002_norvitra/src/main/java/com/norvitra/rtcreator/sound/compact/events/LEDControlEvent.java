/*
 * Encodes an LED command as the delta byte, 0xFF, 0xED and one byte combining an enable flag and a
 * colour.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class LEDControlEvent extends Event {

	private int colorValue = 0x0;
	private int enableValue = 0x0;

	public LEDControlEvent() {
		super();
	}
	
	public LEDControlEvent(int time, int enableValue, int colorValue) {
		setTime(time);
		this.colorValue = colorValue;
		this.enableValue = enableValue;
	}
	
	public String toString() {
		return "[LEDControlEvent Time:"+getTime()+"enable:"+enableValue+" color:"+colorValue;
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(LEDControlID);
		// Enable times 64 sits above the colour: enable 1 with colour 5 gives 69, 0x45.
		bos.write((enableValue * 64) + colorValue);
		
		return bos.toByteArray();
	}

}
