package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;

/**
 * Converts abstract form into Nokia specific binary format encoded as hex
 * text
 */
public class NokiaTxtConverter extends AbstractRingtoneConverter {

	/**
	 * Builds the binary Nokia form, then returns its hex text as bytes in the default charset.
	 */
	public byte[] convert(Ringtone theRingtone, Options theOptions) {
		byte[] converted = new NokiaRingtoneConverter().convert(theRingtone, theOptions);
		
		return NumericUtils.getHexFromBytes(converted).getBytes();
	}
}
