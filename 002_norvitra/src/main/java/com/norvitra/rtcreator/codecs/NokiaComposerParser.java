package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;

import java.util.StringTokenizer;

public class NokiaComposerParser implements RingtoneParser {
	
	/**
	 * Method is used to parse ringtone object from byte array
	 * 
	 * @param source - Source data from which ringtone object is to be parsed 
	 *                 (MUST NOT be null)
	 * @throws RingtoneParseException In case a parsing error occurred
	 */
	public Ringtone parse(byte[] source) throws RingtoneParseException {
		try{
			String str = new String(source);
			// Fixed defaults: notes without their own duration or octave get 4 and 5, and the
			// tempo is 125.
			String header = "Untitled:d=4,o=5,b=125:";
			// Repeated spaces give no empty tokens, so no empty note appears between commas.
			StringTokenizer strTok = new StringTokenizer(str, " ");
			StringBuffer strBuff = new StringBuffer();
			strBuff.append(header);
			while (strTok.hasMoreTokens()) {
				String nextToken = strTok.nextToken();
				strBuff.append(nextToken)
					.append(",");
			}
			// Drops the trailing comma. Empty input leaves the header ending in ':' with no notes.
			if (strBuff.charAt(strBuff.length() - 1) == ',') {
				strBuff.deleteCharAt(strBuff.length() - 1);
			}
			
			RTTTLParser parser = new RTTTLParser();
			return parser.parse(strBuff.toString().getBytes());
		} catch (Exception e) {
			throw new RingtoneParseException(e.getMessage());
		}
	}

	/**
	 * Method is used to determine if the specified source data bytes could be 
	 * parsed by current parser 
	 * 
	 * @param source - Source data from which ringtone object is to be parsed
	 * @return <code>true</code> if source data could be parsed by current 
	 *         parser,
	 *         <code>false</code> otherwise
	 */
	public boolean accepts(byte[] source) {
		return false;
	}
	
	public String getFormatInfo(byte[] source) {
		return null;
	}
	
}
