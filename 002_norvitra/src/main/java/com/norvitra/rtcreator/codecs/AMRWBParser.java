/*
 * Recognises AMR-WB data by its magic header and decodes it through an external 3GPP decoder named
 * in the environment configuration. It then stamps the resulting ringtone with a bitrate that
 * AMRParser.getBitrate reads from the frames, using the three tables below.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.codecs.external.ThreeGPPAMRWBParser;

/**
 * AMR-WB parser.
 */
public class AMRWBParser implements RingtoneParser {
    
    public static final String THREEGPP = "3GPP";
    
    /**
     * All three tables are indexed by frame type 0 to 15; entries of -1 have no bitrate or frame
     * size.
     */
    public static final double[] SUPPORTED_BITRATES = { 6.6, 8.85, 12.65, 14.25, 15.85, 18.25, 19.85,
        23.05, 23.85, -1, -1, -1, -1, -1, -1, -1 };
    public static final int[] FRAME_SIZE_IN_BYTES = { 18, 24, 33, 37, 41, 47, 51, 59, 61, 7,
        -1, -1, -1, -1, 1, 1 };
    public static final int[] INTERNAL_FRAME_TYPE = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 15 };

    public Ringtone parse(byte[] bytes) {
        
        String[] decoderConfiguration = Environment.getAMRWBParserConfig();
        if (decoderConfiguration[0].equals("")) {
            throw new RingtoneParseException("AMR-WB parser is not configured!");
        }
        
        ThreeGPPAMRWBParser amrParser = null;
        if (decoderConfiguration[0].equalsIgnoreCase(THREEGPP)) {
            amrParser = new ThreeGPPAMRWBParser(decoderConfiguration[1]);
        } else {
            throw new RingtoneParseException("Unsupported AMR-WB decoder used");
        }
        
        Ringtone ringtone = amrParser.parse(bytes);
        
        ((PCMRingtone) ringtone).setBitrate(AMRParser.getBitrate(bytes, 9, SUPPORTED_BITRATES,
                FRAME_SIZE_IN_BYTES, INTERNAL_FRAME_TYPE));
        
        return ringtone;
    }
    
    public static String[] getSupportedCodecs() {
        return new String[] { THREEGPP };
    }
    
    public boolean accepts(byte[] bytes) {
        if (NumericUtils.arraysMatch(bytes, new byte[] { '#', '!', 'A', 'M', 'R', '-', 'W', 'B' })) {
            return true;
        }
        return false;
    }

    public String getFormatInfo(byte[] bytes) {
        return "AMR-WB";
    }
}
