package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;

/**
 * This class converts PCM audio into the QCELP (Qualcomm Pure Voice or QCP)
 * using an external utility.
 */
public class QualcommPureVoiceQCPConverter extends FileBasedExternalConverter {

	/** The path to the executable. */
	private String path;

	/** The rate. */
	private String rate;

	/**
	 * Standard constructor that only sets the path and rate.
	 *
	 * @param path path to the executable
	 * @param rate encoding rate
	 */
	public QualcommPureVoiceQCPConverter(
		final String path,
		final String rate
	) {

		this.path = path;
		this.rate = rate;
	}

	/** {@inheritDoc} */
	protected void prepare() {

		super.prepare();

		try {

			// The input is written as 16-bit mono WAVE at 8000 Hz.
			IOUtils.saveByteArrayContentsToFile(
				new File(filenameIn),
				ringtone.getRingtoneBytes("WAVE 16-BITS MONO FREQUENCY-8000")
			);
		} catch(IOException e) {

			throw new RingtoneConvertException(
				"Intermediate file couldn't be saved.",
				e
			);
		}
	}

	/** {@inheritDoc} */
	public void executeEncoder() {

		final String quote = "\"";

		// No output name is passed; run expects the result at the input's base name plus ".qcp".
		final String[] command = new String[] {
			path,
			"-r",
			rate,
			filenameIn
		};

		try {
			ExternalProcess.execute(command);
		} catch(IOException e) {
			throw new RingtoneParseException(
				"External application invocation error occured",
				e
			);
		}
	}

	/** {@inheritDoc} */
	protected void run() {

		executeEncoder();

		try {

			// The base name is the text before the first ".tmp", e.g. "rt123.tmp" gives "rt123"
			// and then "rt123.qcp". If filenameIn has no ".tmp", substring throws
			// StringIndexOutOfBoundsException.
			String baseName = filenameIn.substring(
				0,
				filenameIn.indexOf(".tmp")
			);

			bytes = IOUtils.getFileContents(
				new File(baseName + ".qcp")
			);

			// filenameOut is set only after the read succeeds.
			filenameOut = baseName + ".qcp";
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Temporary QCP file couldn't be read",
				e
			);
		}
	}
}
