/*
 * Turns any ringtone into a polyphonic one and serializes it through CMXFile, choosing IMA-ADPCM
 * as the audio codec when none is given.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.sound.cmx.CMXFile;
import com.norvitra.rtcreator.utils.RingtoneUtils;

/**
 * CMXConverter1.
 */
public class CMXConverter1 extends AbstractRingtoneConverter {
  
  public byte[] convert(Ringtone rt, Options options) {
    PolyRingtone prt = null;
    if (rt instanceof PolyRingtone) {
      prt = (PolyRingtone) rt;
    } else if (rt instanceof MonoRingtone) {
      prt = RingtoneUtils.getPolyRingtone((MonoRingtone) rt);
    } else {
      // A ringtone that is neither polyphonic nor monophonic is cast to PCMRingtone, so any other
      // subtype fails with ClassCastException.
      prt = RingtoneUtils.getPolyRingtone((PCMRingtone) rt);
    }

    // default to IMA-ADPCM when no audio codec is selected
    if (!options.checked(" IMA-ADPCM") && !options.checked(" QCELP-13K")) {
      // The key is stored trimmed as "IMA-ADPCM", and this writes into the caller's Options
      // object.
      options.getOptionTable().put(" IMA-ADPCM".trim(), "");
    }

    CMXFile cmx = (CMXFile) new CMXFile().createFromRingtone(prt, options);

    return cmx.convert();
  }
}
