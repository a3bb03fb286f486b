package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.codecs.RawPCMConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class converts mono PCM signal to AMR (Adaptive Multi-Rate) format using
 * the 3GPP utility.
 */
public class ThreeGPPAMRConverter extends FileBasedAMRConverter {

	/** The path to the executable. */
	private String path;

	/** The mode of the AMR encoding. */
	private String mrMode;

	/**
	 * Standard constructor that only sets the path and MR mode.
	 *
	 * @param path path to the executable
	 * @param modem AMR encoding mode
	 */
	public ThreeGPPAMRConverter(
		final String path,
		final String modem
	) {
		this.path = path;
		this.mrMode = modem;
	}

	/** {@inheritDoc} */
	protected void prepare() {
		super.prepare();
		try {
			// Raw PCM is written as 16-bit mono at 8000 Hz.
			IOUtils.saveByteArrayContentsToFile(
				new File(filenameIn),
				new RawPCMConverter().convert(
					ringtone,
					" MONO 16-BITS FREQUENCY-8000"
				)
			);
			// Throwing inside the try means a missing file is reported through the same
			// RingtoneConvertException, which names filenameIn.
			if (!new File(filenameIn).exists())
				throw new FileNotFoundException(
						filenameIn + " not exists");
		} catch(IOException e) {
			throw new RingtoneConvertException
					("Intermediate PCM file " + filenameIn +
					" couldn't be saved.",e);
		}
	}

	/** {@inheritDoc} */
	public void executeEncoder() {
		final String quote = "\"";
		// The mode string is trimmed of surrounding whitespace, and the -dtx flag comes before it,
		// ahead of the input and output names.
		final String[] command = new String[]{
			path, "-dtx", mrMode.trim(), filenameIn, filenameOut
		};
		try {
			ExternalProcess.execute(command);
		} catch(IOException e) {
			throw new RingtoneParseException(
				"External application invocation error occured", e);
		}
	}

}
