package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.IOException;

/** Separate MP3 encoding thread */
class LameThread extends Thread {
	private String destFile;
	private Ringtone ringtone;

	/**
	 * Constructor
	 * 
	 * @param ringtone
	 *            ringtone to encode
	 * @param destFile
	 *            destination file name
	 */
	public LameThread(Ringtone ringtone, String destFile) {
		this.ringtone = ringtone;
		this.destFile = destFile;
	}

	/**
	 * Start to encode
	 */
	public void run() {
		try {
			System.out.println("Started thread " + destFile);
			// Several threads may call this on one shared Ringtone at the same time, as
			// MultiThreadedLame does.
			ringtone.saveRingtone("MP3", destFile);
		} catch (RingtoneConvertException e) {
			System.out.println("Error converting to " + destFile + ": " + e);
		} catch (IOException e) {
			System.out.println("Input/output error occured: " + e);
		}
		// Printed after success or a caught failure. Any other runtime exception ends the thread
		// before this line.
		System.out.println("Finished thread " + destFile);
	}
}
