/*
 * Converts any ringtone to MFI bytes: poly ringtones are used as they are, mono and PCM ones are
 * first turned into a PolyRingtone by RingtoneUtils, and MFIFile builds the file from that
 * ringtone and the options and serialises it.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.sound.mfi.MFIFile;
import com.norvitra.rtcreator.utils.RingtoneUtils;

public class MFIConverter extends AbstractRingtoneConverter {
    public byte[] convert(Ringtone ringtone, Options options) {
        PolyRingtone poly;
        if (ringtone instanceof PolyRingtone) {
            poly = (PolyRingtone) ringtone;
        } else if (ringtone instanceof MonoRingtone) {
            poly = RingtoneUtils.getPolyRingtone((MonoRingtone) ringtone);
        } else {
            // A ringtone that is neither poly nor mono must be a PCMRingtone, or this cast throws
            // ClassCastException.
            poly = RingtoneUtils.getPolyRingtone((PCMRingtone)ringtone);
        }
        MFIFile mfiFile = (MFIFile) new MFIFile().createFromRingtone(poly, options);
        return mfiFile.convert();
    }
}
