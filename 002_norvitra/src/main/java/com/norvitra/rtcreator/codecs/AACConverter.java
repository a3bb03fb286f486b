/*
 * Encodes a ringtone to AAC through a file-based external encoder chosen by the environment's AAC
 * converter configuration. The bitrate and sample rate come from the options. The options also
 * choose between an MP4 container and raw output.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.external.FileBasedFAACConverter;

public class AACConverter extends PCMConverter {
	public static final String FAAC = "faac";

	@Override
	public byte[] convert(Ringtone inputRingtone, Options options) {
		// Element 0 names the encoder and element 1 is passed to the encoder's constructor. An
		// empty name or an unmatched one ends in a RingtoneConvertException.
		String aacConverterParameters[] = Environment.getAACConverterConfig();
		if (aacConverterParameters[0].equals(""))
			throw new RingtoneConvertException("AAC Converter is not configured!");
		if (aacConverterParameters[0].equalsIgnoreCase(FAAC)) {

			String minBitrate = getBitrateFromOptions(options);
			int sampleRate = getSampleRateFromOptions(options);
			boolean mp4 = options.checked(" MPEG4_CONTAINER");
			FileBasedFAACConverter converter = new FileBasedFAACConverter(
					aacConverterParameters[1], minBitrate, sampleRate,
					inputRingtone.getMetaInfo(), mp4);
			byte[] output = converter.convert(inputRingtone);
			// ID3 tags are appended only when no MP4 container was requested.
			if (!mp4)
				output = attachID3Tags(output, inputRingtone, options);
			return output;

		}
		throw new RingtoneConvertException("Unsupported AAC encoder used");
	}

	@Override
	protected String[] getOptions() {
		return RingtoneConstants.AAC_OPTIONS;
	}

	@Override
	protected String getDefaultBitrateString() {
		return " 32".trim();
	}

	public static String[] getSupportedCodecs() {
		return new String[] { FAAC };
	}

}
