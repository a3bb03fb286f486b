/*
 * Base for converters whose subclasses supply a list of option names and a default bitrate. It
 * offers helpers that read the bitrate and sample rate from Options and that add ID3 tags built
 * from the ringtone's meta info.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.sound.mp3.ID3TagFirstVersion;
import com.norvitra.rtcreator.sound.mp3.ID3TagHandler;
import com.norvitra.rtcreator.sound.mp3.ID3TagSecondVersion;

import java.util.Enumeration;

public abstract class PCMConverter extends AbstractRingtoneConverter {

	protected abstract String[] getOptions();

	protected abstract String getDefaultBitrateString();

	/**
	 * Writes both an ID3v1 and an ID3v2 tag, then removes a tag again if its option is checked;
	 * both option names begin with a space.
	 */
	protected byte[] attachID3Tags(byte[] convertedMessage,
			Ringtone theRingtone, Options theOptions) {

		ID3TagHandler handler = new ID3TagHandler();
		ID3TagFirstVersion id3FirstVersionTag = handler.createID3FirstVersionTag(theRingtone.getMetaInfo());
		
		ID3TagSecondVersion id3SecondVersionTag = handler.createID3SecondVersionTag(theRingtone.getMetaInfo());
		
		// Write ID3 info
		byte[] returnArray = handler.writeID3TagFirstVersion(convertedMessage, id3FirstVersionTag);
		returnArray = handler.writeID3TagSecondVersion(returnArray, id3SecondVersionTag);

		if (theOptions.checked(" ID3V1-TAG")) {
			returnArray = handler.removeID3TagFirstVersion(returnArray);
		}

		if (theOptions.checked(" ID3V2-TAG")) {
			returnArray = handler.removeID3TagSecondVersion(returnArray);
		}

		return returnArray;
	}

	/**
	 * Returns sample rate set in options or -1 if not set
	 */
	protected int getSampleRateFromOptions(Options theOptions) {
		// Returns after the first checked key that starts with FREQUENCY, parsing the text after
		// its first hyphen: FREQUENCY-8000 gives 8000. A key without a hyphen is parsed whole and
		// throws NumberFormatException.
		int fq = -1;

		Enumeration enumeration = theOptions.getCheckedOptions().keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			if (key.startsWith("FREQUENCY")) {
				key = key.substring(key.indexOf("-") + 1);
				fq = Integer.parseInt(key);
				break;
			}
		}

		return fq;
	}

	/**
	 * Returns bitrate set in options
	 */
	protected String getBitrateFromOptions(Options theOptions) {
		int[] options = theOptions.getCheckedOptions(this.getOptions());
		// getCheckedOptions returns indexes into getOptions(); the first index wins, and with none
		// checked the default string is returned.
		String bitrate = getDefaultBitrateString();
		if (options.length > 0) {
			bitrate = getOptions()[options[0]];
		}

		return bitrate;
	}
}
