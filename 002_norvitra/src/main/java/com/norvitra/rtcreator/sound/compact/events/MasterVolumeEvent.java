/*
 * Writes a master volume change as the delta byte, 0xFF, 0xB0 from masterVolumeID and the volume
 * value, with no scaling and no channel field.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class MasterVolumeEvent extends Event {

	private int volumeValue = 0x0;
	
	public MasterVolumeEvent() {
		super();
	}
	
	public MasterVolumeEvent(int time, int value) {
		setTime(time);
		this.volumeValue = value;
	}
	
	public String toString() {
		return "[MasterVolumeEvent Time:"+getTime()+" Value:"+volumeValue;
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(masterVolumeID);
		bos.write(volumeValue);
		
		return bos.toByteArray();
	}

}
