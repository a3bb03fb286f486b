/*
 * Encodes a ringtone as AMR-WB by handing it to one of two external, file-based encoders chosen
 * from the environment configuration. convert reads a two-entry configuration, an encoder name and
 * then a value passed to that encoder's constructor, and rejects an empty or unknown name. It then
 * picks the encoding mode from the checked AMR-WB options and lets the chosen encoder produce the
 * bytes. getSupportedCodecs lists the two accepted names, and main is a manual driver that encodes
 * a WAVE file to disk.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.external.FileBasedAMRConverter;
import com.norvitra.rtcreator.codecs.external.NokiaMultimediaAMRWBConverter;
import com.norvitra.rtcreator.codecs.external.ThreeGPPAMRWBConverter;

import java.io.FileOutputStream;

/**
 * AMR-WB converter.
 */
public class AMRWBConverter extends AbstractRingtoneConverter {

    /**
     * These names are matched case-insensitively against the first configuration entry, and
     * getSupportedCodecs returns both.
     */
    public static final String NOKIA_MULTIMEDIA_CONVERTER = "NMMC";
    public static final String THREEGPP = "3GPP";

    public byte[] convert(Ringtone ringtone, Options options) {
        String[] converterConfiguration = Environment.getAMRWBConverterConfig();
        if (converterConfiguration[0].equals("")) {
            throw new RingtoneConvertException("AMR-WB converter is not configured!");
        }

        FileBasedAMRConverter converter;

        if (! (converterConfiguration[0].equalsIgnoreCase(NOKIA_MULTIMEDIA_CONVERTER)
                || converterConfiguration[0].equalsIgnoreCase(THREEGPP))) {
            throw new RingtoneConvertException("Unsupported AMR-WB encoder used");
        }

        // Holds indices into RingtoneConstants.AMR_WB_OPTIONS for the checked options; only the
        // first returned index is used, so with several checked the others are ignored.
        int[] selectedOptions = options.getCheckedOptions(RingtoneConstants.AMR_WB_OPTIONS);
        String optionsForEncoder;

        if (selectedOptions.length > 0) {
            optionsForEncoder = RingtoneConstants.AMR_WB_OPTIONS[selectedOptions[0]];
        } else {
            // no mode selected: fall back to mode index 4
            selectedOptions = new int[] { 4 };
            optionsForEncoder = " WB_MR1585";
        }

        converter = null;
        // These two branches cover every case that reaches this point, because unknown names were
        // rejected above, so converter is never null at the return.
        if (converterConfiguration[0].equalsIgnoreCase(NOKIA_MULTIMEDIA_CONVERTER)) {
            converter = new NokiaMultimediaAMRWBConverter(converterConfiguration[1],
                    selectedOptions[0]);
        } else if (converterConfiguration[0].equalsIgnoreCase(THREEGPP)) {
            converter = new ThreeGPPAMRWBConverter(converterConfiguration[1], selectedOptions[0]);
        }
        
        return converter.convert(ringtone);
    }

    public static String[] getSupportedCodecs() {
        return new String[] { NOKIA_MULTIMEDIA_CONVERTER, THREEGPP };
    }

    public static void main(String[] args) {
        AMRWBConverter converter = new AMRWBConverter();
        try {
            Ringtone t = Ringtone.openRingtone("WAVE", "D:/Testing/Ringtones/turnoff.wav");
            FileOutputStream fos = new FileOutputStream(
                    "D:/Testing/Ringtones/turnoff_3gpp_amrwb_WB_MR660_RTC.awb");
            fos.write(converter.convert(t, new Options(" WB_MR66")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
