/*
 * Writes a ringtone as an AU file. The tone is first turned into PCM, limited to two channels and
 * padded so that all channels share one length. An AU encoding code is then chosen from the
 * options or from the bit depth. getBodyBytes encodes the samples with the AuCodec registered for
 * that code, and convert prepends a six-field big-endian header whose data size is taken from the
 * encoded body.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.sound.au.AuCodec;
import com.norvitra.rtcreator.sound.au.AuCodecs;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Converts ringtone object to AU file.
 */
public class AUConverter extends AbstractRingtoneConverter {

    private static final int AU_MAGIC_NUMBER = 0x2e736e64;

    public byte[] convert(Ringtone ringtone, Options options) throws RingtoneConvertException {
        PCMRingtone pcmRingtone = null;

        if (ringtone instanceof PCMRingtone) {
            pcmRingtone = (PCMRingtone) ringtone;
        } else if (ringtone instanceof PolyRingtone) {
            pcmRingtone = RingtoneUtils.getPCMRingtone((PolyRingtone) ringtone);
        } else {
            pcmRingtone = RingtoneUtils.getPCMRingtone((MonoRingtone) ringtone);
        }

        // More than two channels are reduced to two, so a 5-channel wave is written as stereo.
        if (pcmRingtone.getWave().getChannelCount() > 2) {
            pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(2);
        }
        // Finds the longest channel length; channels of 100 and 80 samples give 100.
        int maxChannel1Length = pcmRingtone.getWave().getChannel(0).getLength();
        for (int i = 1; i < pcmRingtone.getWave().getChannelCount(); i++) {
            if (pcmRingtone.getWave().getChannel(i).getLength() > maxChannel1Length) {
                maxChannel1Length = pcmRingtone.getWave().getChannel(i).getLength();
            }
        }
        /*
         * Make all channels the same length by padding the shorter ones
         * with empty samples at the end.
         */
        for (int i = 0; i < pcmRingtone.getWave().getChannelCount(); i++) {
            // A shorter channel is copied into a new zero-filled array of the longest length, so
            // 80 samples become those 80 plus 20 trailing zeros.
            if (pcmRingtone.getWave().getChannel(i).getLength() != maxChannel1Length) {
                int[] samples = new int[maxChannel1Length];
                System.arraycopy(pcmRingtone.getWave().getChannel(i).getSamples(), 0, samples, 0, pcmRingtone.getWave().getChannel(i).getLength());

                pcmRingtone.getWave().getChannel(i).setSamples(samples);
            }
        }

        // AU encoding codes
        int codecType;
        // Options are checked in the order ULAW, ALAW, G726, so the first checked one wins; when
        // none of them is checked, the code follows the sample depth.
        if (options.checked(" ULAW")) {
            codecType = 1;
        } else if (options.checked(" ALAW")) {
            codecType = 27;
        } else if (options.checked(" G726")) {
            // G726 output is always reduced to a single channel, and the header's channel count is
            // read after this, so it reflects the change.
            pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1);
            if (options.checked(" 40")) {
                codecType = 26;
            } else if (options.checked(" 32")) {
                codecType = 23;
            } else if (options.checked(" 24")) {
                codecType = 25;
            } else {
                // When no rate option is checked, this falls back to the same code as " 32".
                codecType = 23;
            }
        } else {
            switch (pcmRingtone.getBitsPerSample()) {
            case 8:
                codecType = 2;
                break;
            case 16:
                codecType = 3;
                break;
            case 24:
                codecType = 4;
                break;
            case 32:
                codecType = 5;
                break;
            default:
                codecType = 3;
                break;
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            // The body is encoded before the header is written, because its length fills the data
            // size field.
            byte[] data = getBodyBytes(pcmRingtone, codecType);
            dataOut.writeInt(AU_MAGIC_NUMBER);
            // This is the data offset: the header is six 4-byte ints, so the samples start at byte
            // 24 with no annotation.
            dataOut.writeInt(24);
            dataOut.writeInt(data.length);
            dataOut.writeInt(codecType);
            dataOut.writeInt(pcmRingtone.getSamplingRate());
            dataOut.writeInt(pcmRingtone.getChannelCount());
            dataOut.write(data);
        } catch (IOException e) {
            throw new RingtoneConvertException("Error writing AU file");
        }

        return out.toByteArray();
    }

    private byte[] getBodyBytes(PCMRingtone pcmRingtone, int codecType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        AuCodec codec = AuCodecs.getCodec(codecType);
        if (codec == null) {
            // A missing codec is thrown as RingtoneConvertException, which is not an IOException,
            // so it passes through convert's catch unchanged.
            throw new RingtoneConvertException("Unsupported AU encoding format. "
                    + "Probably you don't have the codec installed.");
        }
        codec.encode(pcmRingtone, dataOut);
        return out.toByteArray();
    }

}
