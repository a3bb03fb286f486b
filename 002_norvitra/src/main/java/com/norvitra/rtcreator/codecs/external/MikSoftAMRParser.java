package com.norvitra.rtcreator.codecs.external;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.IOException;

/**
 * This class parses AMR audio using the MikSoft conversion utility.
 */
public class MikSoftAMRParser extends FileBasedAMRParser {

	/**
	 * Standard constructor that only sets the filename.
	 *
	 * @param filename name of the file to be parsed
	 */
	public MikSoftAMRParser(final String filename) {

		super(filename);
	}

	/** {@inheritDoc} */
	protected void run() {

		// The decoder must finish first, because the ringtone is read back from the WAVE file it
		// writes to filenameOut.
		executeDecoder();

		try {
			ringtone = Ringtone.openRingtone("WAVE", filenameOut);
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Temporary WAVE file couldn't be read",
				e
			);
		}
	}

	/** {@inheritDoc} */
	protected String[] getExecuteCommandArray() {

		// The tool takes the amr2wav subcommand followed by the input and then the output file
		// name.
		return new String[] {
			path,
			"amr2wav",
			filenameIn,
			filenameOut
		};
	}
}
