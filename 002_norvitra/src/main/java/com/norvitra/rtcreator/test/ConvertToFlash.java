/*
 * Opens a WAVE file from a fixed path and saves it under the format name "FLASH STREAMING-SOUND"
 * as a SWF file.
 */
package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.IOException;

/**
 * Test SWF archive creation
 */
public class ConvertToFlash {

	public static void main(String[] args) throws RingtoneParseException,
			IOException {
		Ringtone ringtone = Ringtone.openRingtone("d:/tests/Flash/ringtone.wav");
		// Errors in either step leave main as the declared exceptions.
		ringtone.saveRingtone("FLASH STREAMING-SOUND", "d:/tests/Flash/ringtone.swf");
	}
}
