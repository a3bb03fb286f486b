/*
 * Encodes a ringtone to MP3 with the external encoder named in the environment's MP3 converter
 * config, then attaches ID3 tags through the inherited attachID3Tags. Only the name "lame", in any
 * case, is handled; the bitrate, bitrate type, channel count and sample rate passed to
 * FileBasedLameConverter2 are read from the options, partly through PCMConverter helpers.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.external.FileBasedLameConverter2;

public class MP3Converter extends PCMConverter {
    public static final String LAME = "lame";

    public byte[] convert(Ringtone ringtone, Options options) {
    String[] config = Environment.getMP3ConverterConfig();
    // An empty encoder name in config[0] means no converter is configured; config[1] becomes the
    // first argument of FileBasedLameConverter2.
    if (config[0].equals(""))
        throw new RingtoneConvertException("MP3 Converter is not configured!");

    if (config[0].equalsIgnoreCase(LAME)){
        FileBasedLameConverter2 converter;
        String bitrate = getBitrateFromOptions(options);
        int channelCount = getChannelCountFromOptions(options);
        int samplerate = getSampleRateFromOptions(options);
        int bitrateType = getBitRateTypeFromOptions(options);

        converter = new FileBasedLameConverter2(config[1], bitrate, bitrateType, channelCount, samplerate);
        byte[] result = converter.convert(ringtone);
        return attachID3Tags(result, ringtone, options);
    } else {
        throw new RingtoneConvertException("Unsupported mp3 encoder used" );
    }

    }

    // 1 = ABR, 0 = CBR
    private int getBitRateTypeFromOptions(Options options) {
        return (options.checked(" ABR"))?1:0;
    }

    public static String[] getSupportedCodecs() {
        return new String[]{LAME};
    }

    /**
     * MONO is tested first, so it wins when both options are checked, and the count is 0 when
     * neither is.
     */
    public int getChannelCountFromOptions(Options options) {
        int channelCount = 0;
        if (options.checked(" MONO"))
            channelCount = 1;
        else if (options.checked(" STEREO"))
            channelCount = 2;
        return channelCount;
    }

    protected String[] getOptions() {
        return RingtoneConstants.MP3_OPTIONS;
    }

    protected String getDefaultBitrateString() {
        return " 32";
    }

}
