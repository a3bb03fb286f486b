/*
 * Produces Nokia Composer text by converting the ringtone to RTTTL and keeping only its note list,
 * with the notes separated by spaces instead of commas.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.util.StringTokenizer;

public class NokiaComposerConverter extends AbstractRingtoneConverter {

	public byte[] convert(Ringtone inputRtttl, Options options) {
		RTTTLConverter rtttlConverter = new RTTTLConverter();
		String outRtttl = new String(rtttlConverter.convert(inputRtttl));
		
		StringTokenizer strTok = new StringTokenizer(outRtttl, ":");
		// Requires exactly three colon-separated tokens (name, defaults and notes); any other
		// count raises RingtoneConvertException.
		if (strTok.countTokens() == 3) { // only valid RTTTL is allowed
			strTok.nextElement();
			strTok.nextElement();
			String notes = strTok.nextToken();
			
			// For example, the notes "8c,8d,4e" become "8c 8d 4e"; trim drops the trailing space.
			strTok = new StringTokenizer(notes, ",");
			StringBuffer strBuff = new StringBuffer();
			while (strTok.hasMoreTokens()) {
				strBuff.append(strTok.nextToken())
					.append(" ");
			}
			return strBuff.toString().trim().getBytes();
		} else {
			throw new RingtoneConvertException("Extra colon in RTTTL header found");
		}
	}
}
