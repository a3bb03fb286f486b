package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class TimebaseTempoEvent extends Event {

	private byte timebaseStatus; // 0xC0 + timebase code
	private int tempo; // beats per minute
	
	/**
	 * @param timebaseStatus 0xC0 plus the code of the timebase in the timebase table
	 * @param tempo tempo in beats per minute
	 */
	public TimebaseTempoEvent(byte timebaseStatus, int tempo) {
		this.timebaseStatus = timebaseStatus;
		this.tempo = tempo;
	}
	
	public String toString() {
		return "[TimebaseTempoEvent - Time: " + this.getTime() + " Timebase code: " + this.getTimebaseCode() + " Tempo: " + this.getTempo() + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(timebaseStatus);
		bos.write(tempo);
		
		return bos.toByteArray();
	}

	/**
	 * @return the code of the timebase (index in the timebase table)
	 */
	public int getTimebaseCode() {
		return timebaseStatus & 0x0F;
	}

	/**
	 * @return the tempo in beats per minute
	 */
	public int getTempo() {
		return tempo;
	}
}
