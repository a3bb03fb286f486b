package com.norvitra.rtcreator.plugins;

import com.norvitra.common.plugin.Plugin;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConverter;

import java.io.IOException;

/**
 * A plugin specialized in audio format conversion.
 */
public interface ConverterPlugin extends Plugin, RingtoneConverter {

    /**
     * Limits <code>source</code> to <code>length</code> in the given <code>targetFormat</code>.
     */
    Ringtone limit(Ringtone source, String targetFormat, int length) throws IOException;

}
