/*
 * Renders any ringtone as headerless PCM bytes. The source is first made into a PCMRingtone,
 * directly or through RingtoneUtils for poly and mono ringtones; any other type reaches the
 * MonoRingtone cast and throws ClassCastException. Options then change the channel count, sampling
 * rate and bit depth, in that order, and the samples are written interleaved frame by frame.
 * 16-bit samples are written as two bytes whose order depends on whether a BigEndian plugin is
 * registered.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayOutputStream;

/**
 * Raw PCM converter
 */
public class RawPCMConverter extends AbstractRingtoneConverter {
    /**
     * Convert ringtone into raw PCM
     */
    public byte[] convert(Ringtone ringtone, Options options) throws RingtoneConvertException
    {
        PCMRingtone pcm;
        if (ringtone instanceof PCMRingtone)
            pcm = (PCMRingtone) ringtone;
        else if (ringtone instanceof PolyRingtone)
            pcm = RingtoneUtils.getPCMRingtone((PolyRingtone)ringtone);
        else
            pcm = RingtoneUtils.getPCMRingtone((MonoRingtone)ringtone);

        // -1 means keep the source's channel count; samplingRate uses the same convention.
        int channelCount = -1;
        if (options.checked(" MONO")) {
            channelCount = 1;
        } else if (options.checked(" STEREO")) {
            channelCount = 2;
        }

        // Unlike channels and rate, the bit depth is always enforced, with 16 as the default.
        int bitsPerSample = 16;
        if (options.checked(" 8-BITS")) {
            bitsPerSample = 8;
        }

        int samplingRate = -1;
        if (options.checked(" FREQUENCY-4000")) {
            samplingRate = 4000;
        } else if (options.checked(" FREQUENCY-8000")) {
            samplingRate = 8000;
        } else if (options.checked(" FREQUENCY-11025")) {
            samplingRate = 11025;
        } else if (options.checked(" FREQUENCY-16000")) {
            samplingRate = 16000;
        } else if (options.checked(" FREQUENCY-22050")) {
            samplingRate = 22050;
        } else if (options.checked(" FREQUENCY-44100")) {
            samplingRate = 44100;
        } else if (options.checked(" FREQUENCY-48000")) {
            samplingRate = 48000;
        }

        /* Processing */
        if (channelCount != -1 && pcm.getChannelCount() != channelCount) {
            pcm = (PCMRingtone) pcm.changeChannels(channelCount);
        }
        if (samplingRate != -1 && pcm.getSamplingRate() != samplingRate) {
            pcm = (PCMRingtone) pcm.resample(samplingRate);
        }
        if (bitsPerSample != pcm.getBitsPerSample()) {
            pcm = (PCMRingtone) pcm.changeBitsPerSample(bitsPerSample);
        }

        // Byte order of 16-bit samples follows the BigEndian plugin
        boolean bigEndian = (PluginManager.getPlugin("BigEndian") != null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int length = pcm.getWave().getLength();
        int channels = pcm.getWave().getChannelCount();
        // Each frame writes one sample per channel in channel order, so stereo output runs L0 R0
        // L1 R1.
        for (int i = 0; i < length; i++) {
            for (int k = 0; k < channels; k++) {
                int sampleValue = pcm.getWave().getChannel(k).getSample(i);
                if (bitsPerSample == 8) {
                    // ByteArrayOutputStream.write(int) keeps only the low eight bits of the value.
                    baos.write(sampleValue);
                } else {
                    if (bigEndian) {
                        // For example, the sample -2 (0xFFFE) is written as FF FE in big-endian
                        // order and FE FF in little-endian order; the masks keep the sign bits of
                        // the shift out.
                        baos.write((sampleValue >> 8) & 0xFF);
                        baos.write(sampleValue & 0xFF);
                    } else {
                        baos.write(sampleValue & 0xFF);
                        baos.write((sampleValue >> 8) & 0xFF);
                    }
                }
            }
        }

        return baos.toByteArray();
    }
}
