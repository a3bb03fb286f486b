package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;

/**
 * Converter class for Sagem phones 
 */
public class SagemConverter extends AbstractRingtoneConverter {
	/**
	 * Constructor
	 */
	public SagemConverter() {
	}

	/**
	 * Converts an internal representation of a ringtone in a byte array 
	 * @return byte[]
	 */
	public byte[] convert(Ringtone ringtone, Options options) {
		// The " 21" option selects the polyphonic writer; every other case writes the mono format.
		if(options.checked(" 21")) {
			return new SagemPolyphonicConverter().convert(ringtone, options);
		} else {
			return new SagemMonoConverter().convert(ringtone, options);
		}
	}
}
