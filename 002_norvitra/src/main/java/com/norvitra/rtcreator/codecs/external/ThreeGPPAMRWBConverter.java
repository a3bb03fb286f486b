package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.codecs.RawPCMConverter;

import java.io.File;
import java.io.IOException;

/**
 * This class converts mono PCM signal to AMR-WB format using the 3GPP
 * utility.
 */
public class ThreeGPPAMRWBConverter extends FileBasedAMRConverter {

	/** The path to the executable. */
	private String path;

	/** The mode of the AMR-WB encoding. */
	private int mrMode;

	/**
	 * Standard constructor that only sets the path and MR mode.
	 *
	 * @param path path to the executable
	 * @param mrMode AMR encoding mode
	 */
	public ThreeGPPAMRWBConverter(
		final String path,
		final int mrMode
	) {
		this.path = path;
		this.mrMode = mrMode;
	}

	/** {@inheritDoc} */
	protected void prepare() {
		super.prepare();
		try {
			// Wideband input is 16-bit mono at 16000 Hz, twice the narrowband rate.
			IOUtils.saveByteArrayContentsToFile(
				new File(filenameIn),
				new RawPCMConverter().convert(
					ringtone,
					" MONO 16-BITS FREQUENCY-16000"
				)
			);
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Intermediate PCM file couldn't be saved.",
				e
			);
		}
	}

	/** {@inheritDoc} */
	public void executeEncoder() {
		final String quote = "\"";
		// mrMode is passed as its decimal text after -dtx, e.g. 8 becomes "8".
		final String[] command = new String[] {
			path,
			"-dtx",
			String.valueOf(mrMode),
			filenameIn,
			filenameOut
		};

		// I/O failures starting the tool are rethrown as RingtoneParseException with the cause
		// kept.
		try {
			ExternalProcess.execute(command);
		} catch(IOException e) {
			throw new RingtoneParseException(
				"External application invocation error occured", e);
		}
	}
}
