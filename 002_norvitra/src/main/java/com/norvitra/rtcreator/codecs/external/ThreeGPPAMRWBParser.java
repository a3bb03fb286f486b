package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.RawPCMParser;

import java.io.IOException;

/**
 * This class parses 3GPP WB AMR (Adaptive Multi-Rate) format using the 3GPP
 * utility.
 */
public class ThreeGPPAMRWBParser extends FileBasedAMRParser {

	/**
	 * Standard constructor that only sets the filename.
	 *
	 * @param filename name of the AMR-WB file
	 */
	public ThreeGPPAMRWBParser(final String filename) {

		super(filename);
	}

	/** {@inheritDoc} */
	protected void run() {

		executeDecoder();

		try {
			// The output is read back as raw mono 16-bit PCM at 16000 Hz, the rate the wideband
			// converter writes.
			ringtone = new RawPCMParser(
				1, 16, 16000).parse(IOUtils.getFileContents(filenameOut)
			);
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Temporary PCM file couldn't be read",e);
		}
	}

	/** {@inheritDoc} */
	protected String[] getExecuteCommandArray() {

		return new String[] {
			path,
			filenameIn,
			filenameOut
		};
	}
}
