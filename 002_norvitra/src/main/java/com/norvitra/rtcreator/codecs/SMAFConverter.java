/*
 * Produces SMAF bytes from any ringtone. The " PHRASE" option hands the whole job to
 * SMAFPhraseConverter. Otherwise the ringtone is brought to PolyRingtone form, possibly resampled,
 * and written through SMAFFile. Resampling is considered only when " MA2" or " MA3" is checked,
 * and then it uses a frequency option that is set.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.sound.smaf.SMAFFile;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.HashMap;
import java.util.Iterator;

public class SMAFConverter extends AbstractRingtoneConverter {

	public SMAFConverter() {
	}

	@Override
	public byte[] convert(Ringtone ringtone, Options options) {
		if(options.checked(" PHRASE")) {
			return new SMAFPhraseConverter().convert(ringtone, options);
		} else {
			PolyRingtone pRingtone = null;
			if (ringtone instanceof PolyRingtone) {
				pRingtone = (PolyRingtone) ringtone;
			} else if (ringtone instanceof MonoRingtone) {
				pRingtone = RingtoneUtils.getPolyRingtone((MonoRingtone) ringtone);
			} else {
				// Any type other than PolyRingtone or MonoRingtone is cast to PCMRingtone, so any
				// other type throws ClassCastException here.
				pRingtone = RingtoneUtils.getPolyRingtone((PCMRingtone) ringtone);
			}
			
			// Resampling
			if(options.checked(" MA2") 
					|| options.checked(" MA3")) {
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				map.put(" FREQUENCY-4000", new Integer(4000));
				map.put(" FREQUENCY-8000", new Integer(8000));
				map.put(" FREQUENCY-11025", new Integer(11025));
				map.put(" FREQUENCY-16000", new Integer(16000));
				map.put(" FREQUENCY-22050", new Integer(22050));
				map.put(" FREQUENCY-44100", new Integer(44100));
				map.put(" FREQUENCY-48000", new Integer(48000));
				// HashMap key order is unspecified, so if several frequency options are checked,
				// which one applies is not fixed. The break limits resampling to a single pass.
				Iterator<String> it = map.keySet().iterator();
				while(it.hasNext()) {
					String value = it.next();
					if(options.checked(value)) {
						pRingtone = (PolyRingtone) pRingtone.resample(map.get(value));
						break;
					}
				}
			}
			
			SMAFFile smafF = new SMAFFile();
			// The file must be filled from the ringtone before convert() serializes it.
			smafF.convertFromRingtone(pRingtone, options);
			return smafF.convert();
		}
	}

}
