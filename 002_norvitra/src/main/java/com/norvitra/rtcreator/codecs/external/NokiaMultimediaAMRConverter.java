package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;

/**
 * This class converts mono PCM signal to AMR (Adaptive Multi-Rate) format using
 * the Nokia Multimedia utility.
 */
public class NokiaMultimediaAMRConverter extends FileBasedAMRConverter {

	/** The path to the executable. */
	private String path;

	/** The mode of the AMR encoding. */
	private int mrMode;

	/**
	 * Simple constructor that calls the other constructor with
	 * translated AMR mode based on the mode name.
	 *
	 * @param path path to the executable
	 * @param modeName name of the encoding mode
	 */
	public NokiaMultimediaAMRConverter(
		final String path,
		final String modeName
	) {

		// Mode names not listed in AMR_OPTIONS fall back to mode 4 through getModeNumber.
		this(path, getModeNumber(modeName));
	}

	/**
	 * Standard constructor that only sets the path and MR mode.
	 *
	 * @param path path to the executable
	 * @param mrMode AMR encoding mode
	 */
	public NokiaMultimediaAMRConverter(
		final String path,
		final int mrMode
	) {

		this.path = path;
		this.mrMode = mrMode;
	}

	/**
	 * Retrieves a number of the encoding mode based on the name. It returns a
	 * default value of 4 if the name is invalid.
	 * 
	 * @param modeName name of the encoding mode
	 * @return number of the mode
	 */
	private static int getModeNumber(final String modeName) {

		// The mode number is the name's position in AMR_OPTIONS, so reordering that array changes
		// the mode passed to the encoder.
		for(int i = 0; i < RingtoneConstants.AMR_OPTIONS.length; i++) {

			if(RingtoneConstants.AMR_OPTIONS[i].equals(modeName)) {

				return i;
			}
		}

		// Return default value
		return 4;
	}

	/** {@inheritDoc} */
	protected void prepare() {

		super.prepare();

		try {
			// The ringtone goes through prepareRingtone before its WAVE bytes are written to
			// filenameIn, the file the encoder reads.
			Ringtone ringtone = prepareRingtone(this.ringtone);

			IOUtils.saveByteArrayContentsToFile(
				new File(filenameIn),
				ringtone.getRingtoneBytes("WAVE")
			);
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Intermediate WAVE file couldn't be saved.",
				e
			);
		}
	}

	/** {@inheritDoc} */
	public void executeEncoder() {

		final String quote = "\"";

		final String[] command = new String[] {
			path,
			"-i",
			filenameIn,
			"-o",
			filenameOut,
			"-a",
			"amr",
			"-amr",
			String.valueOf(mrMode),
			"-p"
		};

		// The command above already holds the name without ".amr"; only code that reads
		// filenameOut after this point sees the suffixed name.
		filenameOut = filenameOut + ".amr";

		try {
			// I/O failures starting the tool are rethrown as RingtoneParseException with the cause
			// kept.
			ExternalProcess.execute(command);
		} catch(IOException e) {
			throw new RingtoneParseException(
				"External application invocation error occured", e
			);
		}
	}
}
