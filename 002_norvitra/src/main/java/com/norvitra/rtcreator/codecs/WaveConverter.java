/*
 * Renders any ringtone to WAVE file bytes. Mono and polyphonic tones are first turned into PCM.
 * More than two channels are mixed down to stereo. The tone is then resampled if a frequency
 * option is checked. An encoding is chosen from the checked options, falling back to the default
 * codec, and the wave built by that codec is serialised by WaveWriter.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.sound.wave.WAVECodecs;
import com.norvitra.rtcreator.sound.wave.WaveFile;
import com.norvitra.rtcreator.sound.wave.WaveWriter;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements code to convert ringtones
 * to WAVE audio ringtones.
 */
public class WaveConverter extends AbstractRingtoneConverter {
    /**
     * Any ringtone that is neither PCM nor polyphonic is cast to MonoRingtone.
     */
    public byte[] convert(Ringtone r, Options o) {
        PCMRingtone tone = null;
        if (r instanceof PCMRingtone) tone = (PCMRingtone)r;
        else if (r instanceof PolyRingtone) {
            tone = RingtoneUtils.getPCMRingtone((PolyRingtone)r);
        } else {
            tone = RingtoneUtils.getPCMRingtone((MonoRingtone)r);
        }

        // Tones with one or two channels keep their channel count.
        if (tone.getWave().getChannelCount() > 2) {
            tone = (PCMRingtone) tone.changeChannels(2);
        }

        // change frequency
        HashMap freqMap = new HashMap();
        // Option keys begin with a space. Since HashMap iteration order is unspecified, if several
        // frequencies are checked the code does not define which one is used, and only one is
        // applied.
        freqMap.put(" FREQUENCY-4000", new Integer(4000));
        freqMap.put(" FREQUENCY-8000", new Integer(8000));
        freqMap.put(" FREQUENCY-11025", new Integer(11025));
        freqMap.put(" FREQUENCY-16000", new Integer(16000));
        freqMap.put(" FREQUENCY-22050", new Integer(22050));
        freqMap.put(" FREQUENCY-44100", new Integer(44100));
        freqMap.put(" FREQUENCY-48000", new Integer(48000));
        for (Iterator it = freqMap.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            if (o.checked(key)) {
                tone = (PCMRingtone)tone.resample(
                        (Integer)freqMap.get(key));
                break;
            }
        }

        // Each row lists options that must all be checked. Their concatenation names the codec, so
        // the second G726 row gives " G726 32".
        String codings[][] = {
                {" IMA-ADPCM"},
                {" ULAW"},
                {" ALAW"},
                {" G726", " 24"},
                {" G726", " 32"},
                {" G726", " 40"}};

        int codingID = 0;
        String codecName = null;
        WaveFile wave = null;
        // Rows are tried in array order and the first fully matched row wins. For example, with "
        // G726" checked but no bit rate, every G726 row fails.
        for (codingID = 0; codingID < codings.length; codingID++) {
            int i = 0;
            codecName = "";
            while (i < codings[codingID].length &&
                    o.checked(codings[codingID][i])) {
                codecName += codings[codingID][i];
                i++;
            }
            // The row matched only if the inner loop got through all of its options.
            if (i >= codings[codingID].length) {
                wave = WAVECodecs.getCodec(codecName);
                break;
            }
        }

        // When no row matched, the loop leaves codingID equal to the array length and the empty
        // name selects the default codec.
        if (codingID >= codings.length) {
            wave = WAVECodecs.getCodec(""); // default codec
        }

        // getCodec can return null, whether for a matched name or for the default, and that case
        // is reported as an unsupported format.
        if (wave != null) {
            wave = wave.createFromRingtone(tone, o);
            try {
                return WaveWriter.convert(wave);
            } catch (IOException e) {
                // The IOException's message is replaced by a fixed one.
                throw new RingtoneConvertException(
                        "Error converting wave file");
            }
        } else {
            throw new RingtoneConvertException(
                    "Unsupported WAVE format. Probably you don't have appropriate codec installed.");
        }
    }
}
