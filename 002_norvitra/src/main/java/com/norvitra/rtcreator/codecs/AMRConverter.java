/*
 * Encodes a ringtone to AMR using one of three file-based external encoders, chosen by the
 * environment's AMR converter configuration. Each encoder is given a bitrate mode taken from the
 * options.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.external.FileBasedAMRConverter;
import com.norvitra.rtcreator.codecs.external.MikSoftAMRConverter;
import com.norvitra.rtcreator.codecs.external.NokiaMultimediaAMRConverter;
import com.norvitra.rtcreator.codecs.external.ThreeGPPAMRConverter;

public class AMRConverter extends AbstractRingtoneConverter {
	public static final String MIKSOFT = "SonyEricsson";
	public static final String THREEGPP = "3GPP";
	public static final String NOKIA_MULTIMEDIA_CONVERTER = "NMMC";

	@Override
	public byte[] convert(Ringtone inputRingtone, Options options) {
		String encoderParameters[] = Environment.getAMRConverterConfig();
		if (encoderParameters[0].equals(""))
			throw new RingtoneConvertException("AMR converter is not configured!");
		// Names are matched without regard to case. The same three names are tested here and again
		// below to pick the encoder class. An empty or unknown name ends in a
		// RingtoneConvertException.
		if (encoderParameters[0].equalsIgnoreCase(MIKSOFT)
				|| encoderParameters[0].equalsIgnoreCase(THREEGPP)
				|| encoderParameters[0].equalsIgnoreCase(NOKIA_MULTIMEDIA_CONVERTER)) {
			int checkedOptionIndices[] = options
					.getCheckedOptions(RingtoneConstants.AMR_OPTIONS);
			// This default mode applies when no AMR option is checked. If several are checked, the
			// first index from getCheckedOptions wins; for example, checked indices {2, 5} select
			// AMR_OPTIONS[2].
			String bitrate = " MR122";
			if (checkedOptionIndices.length > 0)
				bitrate = RingtoneConstants.AMR_OPTIONS[checkedOptionIndices[0]];
			FileBasedAMRConverter converter = null;
			// Element 1 of the configuration is passed to each encoder's constructor along with
			// the chosen mode.
			if (encoderParameters[0].equalsIgnoreCase(MIKSOFT))
				converter = new MikSoftAMRConverter(encoderParameters[1],
						bitrate);
			else if (encoderParameters[0].equalsIgnoreCase(THREEGPP))
				converter = new ThreeGPPAMRConverter(encoderParameters[1],
						bitrate);
			else if (encoderParameters[0]
					.equalsIgnoreCase(NOKIA_MULTIMEDIA_CONVERTER))
				converter = new NokiaMultimediaAMRConverter(
						encoderParameters[1], bitrate);
			return converter.convert(inputRingtone);
		}
		throw new RingtoneConvertException("Unsupported AMR encoder used");
	}

	public AMRConverter() {
	}

	public static String[] getSupportedCodecs() {
		return new String[] { MIKSOFT, THREEGPP, NOKIA_MULTIMEDIA_CONVERTER };
	}
}
