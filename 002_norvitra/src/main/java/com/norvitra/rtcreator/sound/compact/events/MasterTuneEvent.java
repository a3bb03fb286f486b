/*
 * Writes a master tune change as the delta byte, 0xFF, 0xB3 from masterTuneID and the tune value.
 * ByteArrayOutputStream keeps only the low 8 bits of the value.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class MasterTuneEvent extends Event {

	private int tuneValue = 0x0;
	
	public MasterTuneEvent() {
		super();
	}
	
	public MasterTuneEvent(int time, int value) {
		setTime(time);
		this.tuneValue = value;
	}
	
	public String toString() {
		return "[MasterTuneEvent Time:"+getTime()+" Value:"+tuneValue;
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(masterTuneID);
		bos.write(tuneValue);
		
		return bos.toByteArray();
	}
}
