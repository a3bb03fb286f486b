/*
 * Builds an AIFF file from a ringtone. The tone is turned into PCM and then reshaped by the bit
 * depth, channel and sampling rate options. Its metadata, format fields and interleaved big-endian
 * sample bytes are loaded into an AiffFile. convertAiffFileToBytes and write then serialise that
 * object as an IFF FORM chunk into a byte array.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.sound.aiff.AiffFile;
import com.norvitra.rtcreator.sound.iff.FORMChunk;
import com.norvitra.rtcreator.sound.iff.Writer;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Converts ringtone object to AIFF file.
 */
public class AiffConverter extends AbstractRingtoneConverter {
    
    public byte[] convert(Ringtone ringtone, Options options) {
        PCMRingtone pcmRingtone = null;

        if (ringtone instanceof PCMRingtone) {
            pcmRingtone = (PCMRingtone) ringtone;
        } else if (ringtone instanceof PolyRingtone) {
            pcmRingtone = RingtoneUtils.getPCMRingtone((PolyRingtone) ringtone);
        } else {
            pcmRingtone = RingtoneUtils.getPCMRingtone((MonoRingtone) ringtone);
        }

        // Depth options are applied in the order 8, 16, 32, so if several are checked the last one
        // checked wins; changeToneBits skips the conversion when the depth already matches.
        if (options.checked(" 8-BITS")) {
            pcmRingtone = changeToneBits(pcmRingtone, 8);
        }
        if (options.checked(" 16-BITS")) {
            pcmRingtone = changeToneBits(pcmRingtone, 16);
        }
        if (options.checked(" 32-BITS")) {
            pcmRingtone = changeToneBits(pcmRingtone, 32);
        }

        // Channel changes apply only when they would alter the count: MONO needs more than one
        // channel, and STEREO needs exactly one.
        if (options.checked(" MONO") && pcmRingtone.getChannelCount() > 1) {
            if (options.checked(" LEFT-CHANNEL")) {
                pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1, " LEFT-CHANNEL");
            }
            if (options.checked(" RIGHT-CHANNEL")) {
                pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1, " RIGHT-CHANNEL");
            } else { // Default option
                pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1, " MIX-CHANNELS");
            }
        }
        if (options.checked(" STEREO") && pcmRingtone.getChannelCount() == 1) {
            pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(2);
        }

        // Maps each frequency option to its rate. The loop stops at the first checked key, and
        // since HashMap order is unspecified, checking several options gives no fixed choice.
        HashMap samplingRates = new HashMap();
        samplingRates.put(" FREQUENCY-4000", new Integer(4000));
        samplingRates.put(" FREQUENCY-8000", new Integer(8000));
        samplingRates.put(" FREQUENCY-11025", new Integer(11025));
        samplingRates.put(" FREQUENCY-16000", new Integer(16000));
        samplingRates.put(" FREQUENCY-22050", new Integer(22050));
        samplingRates.put(" FREQUENCY-44100", new Integer(44100));
        samplingRates.put(" FREQUENCY-48000", new Integer(48000));
        for (Iterator it = samplingRates.keySet().iterator(); it.hasNext();) {
            String str = (String) it.next();
            if (options.checked(str)) {
                pcmRingtone = (PCMRingtone) pcmRingtone.resample(((Integer) samplingRates.get(str))
                        .intValue());
                break;
            }
        }

        // This frame count is taken from the wave as a whole; it sets both the COMM frame count
        // and the loop bound below.
        int samples = pcmRingtone.getWave().getLength();
        AiffFile aiffFile = new AiffFile();
        aiffFile.setAuthor(pcmRingtone.getSongComposer());
        aiffFile.setName(pcmRingtone.getSongName());
        aiffFile.setCopyright(pcmRingtone.getCopyright());
        aiffFile.setChannelCount(pcmRingtone.getChannelCount());
        aiffFile.setSamplingRate(pcmRingtone.getSamplingRate());
        aiffFile.setBitsPerSample(pcmRingtone.getBitsPerSample());
        aiffFile.setSampleFramesCount(samples);

        // The buffer holds channels times bytes per sample times frames, plus the 8 leading bytes;
        // stereo 16-bit audio with 1000 frames needs 2*2*1000+8 = 4008 bytes.
        byte[] soundData = new byte[aiffFile.getChannelCount() * (aiffFile.getBitsPerSample() / 8)
                * samples + 8];
        int offset = 8; // after the offset and block size of the SSND chunk

        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < pcmRingtone.getChannelCount(); c++) {
                // The bytes of each sample are written from most to least significant, so a 16-bit
                // 0x1234 becomes 0x12 then 0x34, and the channels are interleaved frame by frame.
                for (int b = (pcmRingtone.getBitsPerSample() / 8) - 1; b >= 0; b--) {
                    int sample = 0;
                    // A channel shorter than the frame count contributes zero samples for its
                    // missing frames.
                    if (pcmRingtone.getChannel(c).getLength() > i) {
                        sample = pcmRingtone.getChannel(c).getSample(i);
                    }
                    soundData[offset++] = (byte) ((sample >> (8 * b)) & 0xff);
                }
            }
        }
        aiffFile.setSoundData(soundData);

        try {
            return convertAiffFileToBytes(aiffFile);
        } catch (IOException e) {
            // Serialisation errors are rethrown as RingtoneConvertException.
            throw new RingtoneConvertException("Error converting wave file");
        }
    }

    /**
     * Returns the same object when the depth already matches, and otherwise the tone returned by
     * changeBitsPerSample.
     */
    private static PCMRingtone changeToneBits(PCMRingtone pcmRingtone, int newBits) {
        if (pcmRingtone.getBitsPerSample() != newBits) {
            pcmRingtone = (PCMRingtone) pcmRingtone.changeBitsPerSample(newBits);
        }
        return pcmRingtone;
    }

    /**
     * Collects the IFF output of write in memory and returns it as a byte array.
     */
    byte[] convertAiffFileToBytes(AiffFile aiffFile) throws IOException {
        ByteArrayOutputStream outRaw = new ByteArrayOutputStream();

        write(aiffFile, outRaw);
        
        return outRaw.toByteArray();
    }

    /**
     * Writes an AIFF file as an IFF FORM chunk to the given stream.
     * @param aiffFile the AIFF file to write
     * @param output the output stream to use
     */
    public void write(AiffFile aiffFile, OutputStream output) throws IOException {
        FORMChunk chunk = aiffFile.convertToIFF();
        new Writer(output).writeRIFF(chunk);
    }
}
