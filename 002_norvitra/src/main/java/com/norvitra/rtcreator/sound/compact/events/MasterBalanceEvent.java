/*
 * Writes a master balance change as the delta byte, 0xFF, the low byte 0xB1 of masterBalanceID and
 * the balance value, with no channel.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class MasterBalanceEvent extends Event {

	private int balanceValue = 0x0;
	
	public MasterBalanceEvent() {
		super();
	}
	
	public MasterBalanceEvent(int time, int value) {
		setTime(time);
		this.balanceValue = value;
	}
	
	public String toString() {
		return "[MasterBalanceEvent Time:"+getTime()+" Value:"+balanceValue;
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		bos.write(0xFF);
		// ByteArrayOutputStream keeps only the low byte of the short ID.
		bos.write(masterBalanceID);
		bos.write(balanceValue);
		
		return bos.toByteArray();
	}
}
