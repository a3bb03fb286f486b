/*
 * Decodes AAC input through a file-based external decoder named in the environment's AAC parser
 * configuration. It then reads version 1 and version 2 ID3 tags from the same input bytes and
 * stores their merged result as the ringtone's meta information. Acceptance depends only on the
 * ADTS and MP4 format checks, not on the configuration.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.codecs.external.FileBasedFAADParser;
import com.norvitra.rtcreator.sound.aac.AACMP4Ringtone;
import com.norvitra.rtcreator.sound.aac.ADTSRingtone;
import com.norvitra.rtcreator.sound.mp3.ID3TagFirstVersion;
import com.norvitra.rtcreator.sound.mp3.ID3TagHandler;
import com.norvitra.rtcreator.sound.mp3.ID3TagSecondVersion;

public class AACParser implements RingtoneParser {

	public static final String DECODER_NAME = "faad";

	public static String[] getSupportedCodecs() {
		return new String[] { DECODER_NAME };
	}

	@Override
	public Ringtone parse(byte[] input) {
		String aacParserParameters[] = Environment.getAACParserConfig();
		// Element 0 names the decoder and is compared without regard to case. Element 1 is passed
		// to the decoder's constructor. An empty name or any other name ends in a
		// RingtoneParseException.
		if (aacParserParameters[0].equals(""))
			throw new RingtoneParseException("AAC parser is not configured!");
		if (aacParserParameters[0].equalsIgnoreCase(DECODER_NAME)) {
			FileBasedFAADParser parser = new FileBasedFAADParser(
					aacParserParameters[1]);
			Ringtone nn = parser.parse(input);
			ID3TagHandler id3Handler = new ID3TagHandler();
			ID3TagFirstVersion v1 = id3Handler.parseID3TagFirstVersion(input);
			ID3TagSecondVersion v2 = id3Handler.parseID3TagSecondVersion(input);
			nn.getMetaInfo().setMetaInfo(
					ID3TagHandler.createMetaInformation(v1, v2));
			return nn;
		}
		throw new RingtoneParseException("Unsupported AAC decoder used");
	}

	@Override
	public boolean accepts(byte[] input) {
		return ADTSRingtone.accepts(input) || AACMP4Ringtone.accepts(input);
	}

	@Override
	public String getFormatInfo(byte[] input) {
		// The same label is returned for any input, whether accepted or not.
		return "AAC";
	}

}
