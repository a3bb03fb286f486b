/*
 * Reads an AU file. After checking the magic number it reads the six header ints and skips ahead
 * to the data offset. The AuCodec registered for the header's encoding code then decodes the
 * samples into a Wave, which is wrapped in a PCMRingtone.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.sound.au.AuCodec;
import com.norvitra.rtcreator.sound.au.AuCodecs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * AU parser.
 */
public class AUParser implements RingtoneParser {

    private static final int AU_MAGIC_NUMBER = 0x2e736e64;

    public boolean accepts(byte[] bytes) {
        if (NumericUtils.arraysMatch(bytes, new byte[] { '.', 's', 'n', 'd' })) {
            return true;
        }

        return false;
    }

    public Ringtone parse(byte[] bytes) throws RingtoneParseException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        DataInputStream dataInput = new DataInputStream(in);

        try {
            if (dataInput.readInt() != AU_MAGIC_NUMBER) {
                throw new RingtoneParseException("Wrong AU file format");
            }

            int filelength = bytes.length;
            int offset = dataInput.readInt();
            // The header's data size is not used; the codec instead receives the data offset and
            // the total byte count.
            dataInput.readInt(); // data size, ignored
            int encoding = dataInput.readInt();
            int sampleRate = dataInput.readInt();
            int channels = dataInput.readInt();

            // Moves past any bytes between the 24-byte header and the data, so an offset of 32
            // skips 8 bytes.
            dataInput.skip(offset - 24);

            AuCodec codec = AuCodecs.getCodec(encoding);
            if (codec == null) {
                throw new RingtoneParseException("Unsupported AU encoding format. "
                        + "Probably you don't have appropriate codec installed.");
            }

            Wave wave = codec.decode(channels, sampleRate, offset, filelength, dataInput);

            return new PCMRingtone(wave);
        } catch (IOException e) {
            // A truncated header ends up here, because reading past the end throws EOFException,
            // which is an IOException.
            throw new RingtoneParseException("Error reading AU file");
        }
    }

    public String getFormatInfo(byte[] bytes) {
        return "AU";
    }

}
