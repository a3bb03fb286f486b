/*
 * Decodes AMR-NB input with one of two file-based external decoders named in the environment's AMR
 * parser configuration. It then sets on the result an average bitrate computed from the raw
 * frames. The header check runs before the configuration is read. The three parallel tables are
 * indexed by the 4-bit frame type.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.codecs.external.MikSoftAMRParser;
import com.norvitra.rtcreator.codecs.external.ThreeGPPAMRParser;

public class AMRParser implements RingtoneParser {
	public static final String MIKSOFT = "SonyEricsson";
	public static final String THREEGPP = "3GPP";

	public static final double SUPPORTED_BITRATES[] = { 4.75, 5.15, 5.9, 6.7,
			7.4, 7.95, 10.2, 12.2, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static final int FRAME_SIZE_IN_BYTES[] = { 13, 14, 16, 18, 20, 21,
			27, 32, 7, 7, 7, 7, -1, -1, -1, 1 }; // SID = 7 bytes, No data = 1
													// byte;
	public static final int INTERNAL_FRAME_TYPE[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 15 };

	@Override
	public Ringtone parse(byte[] input) {
		if (!accepts(input))
			throw new RingtoneParseException(
					"Wrong AMR-NB input. Maybe it's AMR-WB");
		String amrParserParameters[] = Environment.getAMRParserConfig();
		if (amrParserParameters[0].equals(""))
			throw new RingtoneParseException("AMR parser is not configured!");
		PCMRingtone p = null;
		if (amrParserParameters[0].equalsIgnoreCase(MIKSOFT)) {
			p = (PCMRingtone) new MikSoftAMRParser(amrParserParameters[1])
					.parse(input);
		} else if (amrParserParameters[0].equalsIgnoreCase(THREEGPP)) {
			p = (PCMRingtone) new ThreeGPPAMRParser(amrParserParameters[1])
					.parse(input);
		} else
			throw new RingtoneParseException("Unsupported AMR decoder used");
		// The bitrate is measured on the original input bytes from offset 6 onward, not on the
		// decoded samples.
		p.setBitrate(AMRParser.getBitrate(input, 6, SUPPORTED_BITRATES,
				FRAME_SIZE_IN_BYTES, INTERNAL_FRAME_TYPE));
		return p;
	}

	public static String[] getSupportedCodecs() {
		return new String[] { MIKSOFT, THREEGPP };
	}

	public boolean accepts(byte[] input) {
		byte[] amrHeader = new byte[] { 0x23, 0x21, 0x41, 0x4D, 0x52 };// "#!AMR"
		byte[] amrWbHeader = new byte[] { amrHeader[0], amrHeader[1],
				amrHeader[2], amrHeader[3], amrHeader[4], 0x2D, 0x57, 0x42 }; // "#!AMR-WB"
		return NumericUtils.arraysMatch(input, amrHeader)
				&& !NumericUtils.arraysMatch(input, amrWbHeader);
	}

	public String getFormatInfo(byte[] input) {
		return "AMR";
	}

	public static double getBitrate(byte audio[], int startOffset,
			double bitrates[], int frameSizes[], int frameTypes[]) {
		double avgBitrate = 0;
		int totalFrames = 0;
		int i = startOffset;
		while (i < audio.length) {
			int value = (int) audio[i];
			// The frame type sits in bits 3 to 6 of each frame's first byte. For example, a byte
			// of 0x3C gives 60 >> 3 = 7, which is type 7: a 32-byte frame at 12.2.
			int frameType = (value >> 3) & 0x0f;
			if (frameType < 0 || frameType > 15) {
				System.err.println("Invalid frame");
				break;
			}
			int frameSize = frameSizes[frameType];
			// A size of -1, as for types 12 to 14, stops the scan. So does a frame that would run
			// past the end of the input.
			if (frameSize == -1 || i + frameSize > audio.length) {
				break;
			}
			double frameBitrate = bitrates[frameType];
			// Frames whose bitrate is -1, types 8 to 11 and 15, still advance the position but are
			// left out of the average.
			if (frameBitrate != -1) {
				avgBitrate += frameBitrate;
				totalFrames++;
			}
			i += frameSize;
		}
		// If no frames were counted, the result is -1. Otherwise the mean is rounded to three
		// decimals; for example, types 7 and 0 give (12.2 + 4.75) / 2 = 8.475.
		if (totalFrames == 0)
			return -1;
		avgBitrate = Math.round(1000 * avgBitrate / totalFrames) / 1000d;
		return avgBitrate;

	}
}
