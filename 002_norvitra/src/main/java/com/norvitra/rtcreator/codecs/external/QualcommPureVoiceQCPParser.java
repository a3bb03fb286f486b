package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.WaveParser;

import java.io.IOException;

/**
 * This class parses Qualcomm PureVoice audio using an external utility.
 */
public class QualcommPureVoiceQCPParser extends FileBasedAMRParser {

	/**
	 * Constructor that sets just the filename.
	 *
	 * @param filename name of the source file
	 */
	public QualcommPureVoiceQCPParser(final String filename) {

		super(filename);
	}

	/** {@inheritDoc} */
	protected void run() {

		executeDecoder();

		try {

			// The decoder output is expected at the text before the first ".tmp" plus ".wav", e.g.
			// "rt7.tmp" gives "rt7.wav". filenameIn must contain ".tmp".
			filenameOut = filenameIn.substring(
				0,
				filenameIn.indexOf(".tmp")
			) + ".wav";

			ringtone = new WaveParser().parse(
				IOUtils.getFileContents(filenameOut)
			);

		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Temporary PCM file couldn't be read",
				e
			);
		}
	}

	/** {@inheritDoc} */
	protected String[] getExecuteCommandArray() {

		// Only the input name is passed, so the output location follows from it.
		return new String[] {
			path,
			filenameIn
		};
	}
}
