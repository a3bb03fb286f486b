/*
 * Emits an extended wave event with loop count 1 and the given gate time. It uses the same 0xFF
 * 0xFF 0x00 prefix as AssignEvent but a loop-and-stop command.
 */
package com.norvitra.rtcreator.sound.compact.events;

import com.norvitra.common.io.BitArrayOutputStream;

import java.io.IOException;

public class PronunciationEvent extends Event {

	private int soundGateTime;
	
	/**
	 * Time stays 0 until setTime is called.
	 */
	public PronunciationEvent(int soundGateTime) {
		this.soundGateTime = soundGateTime;
	}
	
	public String toString() {
		return "[PronunciationEvent - Time: " + this.getTime() + " Sound gate time: " + soundGateTime + " ]";
	}

	public byte[] getBytes(int runningOffset) {
		try {
			BitArrayOutputStream bitOut = new BitArrayOutputStream();
			
			bitOut.write(runningOffset);
			bitOut.write(0xFF); // FF00 = extended
			bitOut.write(0xFF);
			bitOut.write(0x00);
			// The count covers 0x11, 0xF1, 0x20, 0x01 and the gate-time byte.
			bitOut.write(0x05); // 5 bytes
			bitOut.write(0x11); // wave
			bitOut.write(0xF1); // loop & stop
			bitOut.write(0x20);
			bitOut.write(0x01); // loop count
			bitOut.write(soundGateTime);
			
			return bitOut.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new byte [0];
	}
}
