package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.IOException;

/** Encode a wave in several threads */
public class MultiThreadedLame {
	/** Source file */
	private String sourceFile;
	/** Number of threads to allocate */
	private int threadCount;

	/**
	 * Constructor
	 * 
	 * @param sourceFile
	 *            name of the file to encode
	 * @param threadCount
	 *            number of threads to allocate
	 */
	public MultiThreadedLame(String sourceFile, int threadCount) {
		this.sourceFile = sourceFile;
		this.threadCount = threadCount;
	}

	/**
	 * Start conversion
	 */
	public void convert() {
		try {
			// The source is read once, and every thread encodes this same Ringtone object.
			Ringtone ringtone = Ringtone.openRingtone(sourceFile);
			// A count of zero or less starts no threads. With "a.wav" and 3 threads, the outputs
			// are a.wav.0.mp3, a.wav.1.mp3 and a.wav.2.mp3.
			for (int i = 0; i < threadCount; i++) {
				LameThread thread = new LameThread(ringtone, sourceFile + "."
						+ i + ".mp3");
				// convert returns without waiting. The threads are not daemons, so the JVM stays
				// up until they finish.
				thread.start();
			}
		} catch (RingtoneParseException e) {
			System.out.println("Couldn't read " + sourceFile + ": " + e);
		} catch (IOException e) {
			System.out.println("Input/output error occured: " + e);
		}
	}

	/**
	 * Test program
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: java -cp ... " + MultiThreadedLame.class
					+ " <source file> <number of threads>");
			return;
		}
		// A non-numeric count throws NumberFormatException, which is not caught.
		MultiThreadedLame o = new MultiThreadedLame(args[0], Integer
				.parseInt(args[1]));
		o.convert();
	}
}
