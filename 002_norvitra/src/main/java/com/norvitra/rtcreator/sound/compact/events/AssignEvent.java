/*
 * Emits a fixed extended wave event that selects timbre 63; only the leading delta byte changes
 * from call to call.
 */
package com.norvitra.rtcreator.sound.compact.events;

import com.norvitra.common.io.BitArrayOutputStream;

import java.io.IOException;

public class AssignEvent extends Event {

	public String toString() {
		return "[AssignEvent - Time: " + this.getTime() + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		try {
			BitArrayOutputStream bitOut = new BitArrayOutputStream();
			
			bitOut.write(runningOffset);
			bitOut.write(0xFF); // FF00 = extended
			bitOut.write(0xFF);
			bitOut.write(0x00);
			// The length counts the four bytes that follow it: 0x11, 0xF2, 0x01 and 0x3F.
			bitOut.write(0x04); // 4 bytes
			bitOut.write(0x11); // wave
			bitOut.write(0xF2); // select timbre
			bitOut.write(0x01); // 1 timbre
			bitOut.write(0x3F); // timbre number 63 = 3F
			
			return bitOut.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new byte [0];
	}
}
