/*
 * Converts any ringtone into SMAF phrase bytes. The ringtone is first brought to PolyRingtone
 * form, then filled into an SMAFPhraseFile and serialized. Unlike SMAFConverter, no resampling is
 * done here.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.sound.smaf.SMAFFile;
import com.norvitra.rtcreator.sound.smaf.SMAFPhraseFile;
import com.norvitra.rtcreator.utils.RingtoneUtils;

public class SMAFPhraseConverter extends AbstractRingtoneConverter {

	public SMAFPhraseConverter() {
	}

	@Override
	public byte[] convert(Ringtone ringtone, Options options) {
		PolyRingtone pRingtone = null;
		if (ringtone instanceof PolyRingtone) {
			pRingtone = (PolyRingtone) ringtone;
		} else if (ringtone instanceof MonoRingtone) {
			pRingtone = RingtoneUtils.getPolyRingtone((MonoRingtone) ringtone);
		} else {
			// Types other than PolyRingtone or MonoRingtone are cast to PCMRingtone, which throws
			// ClassCastException if they are not one.
			pRingtone = RingtoneUtils.getPolyRingtone((PCMRingtone) ringtone);
		}
		
		SMAFFile smafF = new SMAFPhraseFile();
		smafF.convertFromRingtone(pRingtone, options);
		return smafF.convert();
	}

}
