/*
 * Emits a no-operation event made of the delta byte, 0xFF, 0xDE and one data byte.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class NOPEvent extends Event {

	byte nopData;
	
	public NOPEvent() {
		super();
	}
	
	/**
	 * Time is left at 0 here, and the no-argument constructor also leaves nopData at 0.
	 */
	public NOPEvent(byte nopData) {
		this.nopData = nopData;
	}
	
	public String toString() {
		return "[NOPEvent - Time: " + this.getTime() + " NOP data: " + this.getNopData() + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(0xDE);
		bos.write(nopData);
		
		return bos.toByteArray();
	}

	/**
	 * @return the nopData
	 */
	public byte getNopData() {
		return nopData;
	}
}
