package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;

/**
 * Converts Nokia ringtone hex text into abstract form
 */
public class NokiaTxtParser implements RingtoneParser {

	/**
	 * Hex text is decoded to binary and handed to the binary parser. Any failure is rethrown with
	 * only its message.
	 */
	public Ringtone parse(byte[] theMessage) throws RingtoneParseException {
		try {
			byte[] convertedMessage = toBinary(theMessage);
			RingtoneParser parser = new NokiaRingtoneParser();
			return parser.parse(convertedMessage);
		} catch (Exception e) {
			throw new RingtoneParseException(e.getMessage());
		}
	}

	public boolean accepts(byte[] theFileContents) {
		// Hopefully quick check
		if (theFileContents.length > 32768) {
			return false;
		}

		// Longer check
		byte[] convertedMessage = toBinary(theFileContents);
		RingtoneParser parser = new NokiaRingtoneParser();
		return parser.accepts(convertedMessage);
	}

	@Override
	public String getFormatInfo(byte[] data) {
		return "NOKIATXT";
	}

	/**
	 * Converts hex text into bytes, skipping an SMS user data header if present
	 */
	private byte[] toBinary(byte[] file) {
		String message = new String(file);

		// Trim SMS header, if present
		// Hex - trim the 14 header chars starting with 060504
		String stringMessage = message;
		// Drops 14 hex characters, which is 7 bytes, when the text starts with 060504.
		if (stringMessage.length() >= 14
				&& stringMessage.startsWith("060504")) {
			stringMessage = stringMessage
					.substring(14);
		}

		// Convert to bytes
		return NumericUtils.getBytesFromHex(stringMessage);

	}

}
