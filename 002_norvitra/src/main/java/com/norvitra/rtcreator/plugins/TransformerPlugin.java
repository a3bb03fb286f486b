package com.norvitra.rtcreator.plugins;

import com.norvitra.common.plugin.Plugin;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.utils.RingtoneTransformer;

/**
 * A plugin specialized in audio manipulation.
 */
public interface TransformerPlugin extends Plugin, RingtoneTransformer {

    /**
     * Transforms <code>source</code> to the output format specified by <code>targetFormat</code>.
     *
     * @param source Ringtone input.
     * @param targetFormat Output format.
     * @return The ringtone with the specified <code>targetFormat</code>
     */
    Ringtone transform(Ringtone source, String targetFormat);

}
