package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.smaf.SMAFPhraseFile;

public class SMAFPhraseParser implements RingtoneParser {

	/**
	 * Constructor
	 */
	public SMAFPhraseParser() {
	}

	/**
	 * Parse Ringtone
	 */
	public Ringtone parse(byte[] bytes) throws RingtoneParseException {
		SMAFPhraseFile smafPhraseFile = new SMAFPhraseFile(bytes);
		// The parsed ringtone is trimmed before it is returned.
		return smafPhraseFile.convertToRingtone().trim();
	}

	/**
	 * Detect if this RingtoneParser can convert this byte array
	 * 
	 * @return boolean
	 */
	public boolean accepts(byte[] bytes) {
		// Never chosen by detection; SMAFParser calls this parser once it has found the phrase
		// tag.
		return false;
	}
	
	/**
	 * Allows to retrieve a precise information about the format of the Ringtone.
	 * Always returns:
	 * SMAF PHRASE
	 */
	public String getFormatInfo(byte[] bytes) {
		return "SMAF PHRASE";
	}
}
