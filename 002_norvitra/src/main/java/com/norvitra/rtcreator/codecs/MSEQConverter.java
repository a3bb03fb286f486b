/*
 * convert returns an empty byte array for every ringtone and options, and getSupportedCodecs
 * reports the single codec name held in the constant below.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;

public class MSEQConverter extends AbstractRingtoneConverter {

    public static final String ALCATEL_CONVERTER = "ALCATEL";
    public byte[] convert(Ringtone ringtone, Options options) {
        return new byte[0];
    }

    public static String[] getSupportedCodecs(){
        return new String[]{ALCATEL_CONVERTER};
    }
}
