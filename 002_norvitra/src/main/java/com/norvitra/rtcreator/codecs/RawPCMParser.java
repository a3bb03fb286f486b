/*
 * Builds a PCMRingtone from headerless PCM, using a channel count, bit depth and sample rate fixed
 * at construction. accepts returns false and getFormatInfo returns null, so the parser claims no
 * data on its own. The input is read as interleaved frames. 16-bit samples are assembled in the
 * byte order chosen by the BigEndian plugin and then sign-extended, while any other size stores
 * one unsigned byte per sample.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;

import java.io.ByteArrayInputStream;

/**
 * Parse raw PCM
 */
public class RawPCMParser implements RingtoneParser {
    
    /**
     * These three fields are set only by the constructor and describe the layout parse expects.
     */
    int sampleRate;
    int bitsPerSample;
    int channelCount;
    
    public RawPCMParser(int channelCount, int bitsPerSample, int sampleRate) {
        this.channelCount = channelCount;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
    }

    public boolean accepts(byte[] data)
    {
        return false;
    }

    public String getFormatInfo(byte[] data) {
        return null;
    }

    /**
     * Parse byte array into PCM ringtone
     * @throws RingtoneParseException
     */
    public Ringtone parse(byte[] data) throws RingtoneParseException
    {
        // Byte order of 16-bit samples follows the BigEndian plugin
        boolean bigEndian = (PluginManager.getPlugin("BigEndian") != null);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

        // The data must hold whole frames; for stereo 16-bit a frame is 4 bytes, so 10 bytes are
        // rejected. A zero channel count, or a bit depth below 8, makes the divisor zero and
        // throws ArithmeticException, which parse does not wrap.
        if (data.length % (channelCount * bitsPerSample / 8) != 0) {
            throw new RingtoneParseException("Wrong PCM data");
        }

        int length = data.length / (channelCount * bitsPerSample / 8);
        int[][] channels = new int[channelCount][length];

        for (int i = 0; i < length; i++) {
            for (int channel = 0; channel < channelCount; channel++) {
                int sample1 = inputStream.read();
                // For any bit depth other than 16, the single byte read is stored as is, in the
                // range 0..255.
                int sampleValue = sample1;
                int sample2;
                if (bitsPerSample == 16) {
                    if (bigEndian) {
                        sample2 = inputStream.read();
                        sampleValue = (sample1 << 8) | sample2;
                    } else {
                        sample2 = inputStream.read();
                        sampleValue = sample1 | (sample2 << 8);
                    }
                    // Make signed sample
                    if ((sampleValue & 0x8000) != 0) {
                        // This converts the 16-bit two's-complement value to a signed int. For
                        // example, 0xFFFE gives -(0x0001)-1 = -2, and 0x8000 gives -32768.
                        sampleValue = - (~sampleValue&0xFFFF) - 1;
                    }
                }
                channels[channel][i] = sampleValue;
            }
        }

        // Each channel's samples go into a WaveChannel that carries the configured sample rate and
        // bit depth.
        Wave wave = new Wave(channelCount);
        for (int i = 0; i < channelCount; i++) {
            wave.setChannel(i, new WaveChannel(sampleRate, bitsPerSample, channels[i]));
        }

        return new PCMRingtone(wave);        
    }
}
