package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.IOException;

/**
 * Convert a recording in one format to file in second format
 */
public class FormatToAnother {
	/** Name of the source file */
	private String sourceFile;
	/** Source format */
	private String sourceFormat;
	/** Name of the destination file */
	private String destFile;
	/** Destination format */
	private String destFormat;

	/**
	 * Constructor
	 * 
	 * @param sourceFile
	 *            name of the source file
	 * @param sourceFormat
	 *            source format
	 * @param destFile
	 *            name of the destination file
	 * @param destFormat
	 *            destination format
	 */
	public FormatToAnother(String sourceFile, String sourceFormat,
			String destFile, String destFormat) {
		this.sourceFile = sourceFile;
		this.sourceFormat = sourceFormat;
		this.destFile = destFile;
		this.destFormat = destFormat;
	}

	/**
	 * Start conversion
	 */
	public void convert() {
		// Errors are printed rather than rethrown, so main ends normally. A read failure skips the
		// save, and other runtime exceptions still propagate.
		try {
			Ringtone ringtone = Ringtone.openRingtone(sourceFormat, sourceFile);
			ringtone.saveRingtone(destFormat, destFile);
		} catch (RingtoneParseException e) {
			System.out.println("Couldn't read " + sourceFile + " as "
					+ sourceFormat + ": " + e);
		} catch (RingtoneConvertException e) {
			System.out.println("Couldn't write " + destFile + " as "
					+ destFormat + ": " + e);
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
		// Arguments beyond the fourth are ignored.
		if (args.length < 4) {
			System.out.println("Usage: java -cp ... " + FormatToAnother.class
					+ " <source format> <source file> <dest format> <dest file>");
		} else {
			// The command line puts each format before its file, while the constructor takes the
			// file first. For "WAVE in.wav MP3 out.mp3", args[1] is the source file and args[0]
			// the source format.
			FormatToAnother s = new FormatToAnother(args[1], args[0], args[3],
					args[2]);
			s.convert();
		}
	}
}
