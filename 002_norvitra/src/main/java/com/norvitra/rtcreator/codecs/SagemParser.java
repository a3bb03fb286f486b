package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;

/**
 * Parser class for Sagem phones 
 */
public class SagemParser implements RingtoneParser {
	
	static final String monoLabel = "$MUS$";
	
	/**
	 * Constructor
	 */
	public SagemParser() {
	}

	/**
	 * Parse Ringtone
	 */
	public Ringtone parse(byte[] bytes) throws RingtoneParseException {
		Ringtone ringtone = null;
		// The "$MUS$" prefix selects the mono parser; every other input goes to the polyphonic
		// parser.
		if(NumericUtils.arraysMatch(bytes, monoLabel.getBytes())) {
			ringtone = new SagemMonoParser().parse(bytes);
		} else {
			ringtone = new SagemPolyphonicParser().parse(bytes);
		}
		
		return ringtone;
	}
	
	/**
	 * Detect if this RingtoneParser can convert this byte array
	 * 
	 * @return boolean
	 */
	public boolean accepts(byte[] bytes) {
		return new SagemMonoParser().accepts(bytes)
		|| new SagemPolyphonicParser().accepts(bytes);
	}
	
	/**
	 * Allows to retrieve a precise information about the format of the Ringtone
	 * If null is return, then no format match to the byte Array
	 * else the String is return. For example for a monophonic Sagem file:
	 * SAGEM 10
	 */
	public String getFormatInfo(byte[] bytes) {
		// The mono check runs first; otherwise the polyphonic parser's answer is returned as it
		// is.
		return new SagemMonoParser().accepts(bytes) ? 
				new SagemMonoParser().getFormatInfo(bytes) : new SagemPolyphonicParser().getFormatInfo(bytes);
	}
}
