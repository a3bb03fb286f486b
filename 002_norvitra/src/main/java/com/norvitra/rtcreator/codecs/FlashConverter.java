/*
 * Turns any ringtone into PCM form and delegates the actual encoding to the plugin registered as
 * FlashConverter. PCM input is used as is, poly input is rendered through RingtoneUtils, and
 * anything else is cast to MonoRingtone before rendering.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.plugins.ConverterPlugin;
import com.norvitra.rtcreator.utils.RingtoneUtils;

public class FlashConverter extends AbstractRingtoneConverter {

    public byte[] convert(Ringtone ringtone, Options options) throws RingtoneConvertException {
        PCMRingtone pcmRingtone = null;
        if (ringtone instanceof PCMRingtone) {
            pcmRingtone = (PCMRingtone)ringtone;
        } else if (ringtone instanceof PolyRingtone) {
            pcmRingtone = RingtoneUtils.getPCMRingtone((PolyRingtone)ringtone);
        } else {
            pcmRingtone = RingtoneUtils.getPCMRingtone((MonoRingtone)ringtone);
        }
        
        // PCM rendering happens before the plugin lookup, so a missing plugin is reported only
        // after that work; the output is whatever the plugin returns.
        ConverterPlugin plugin = (ConverterPlugin)PluginManager.getPlugin("FlashConverter");
        byte[] data = null;
        if (plugin != null) {
            data = plugin.convert(pcmRingtone, options);
        } else {
            throw new RingtoneConvertException("Macromedia Flash plugin is not installed");
        }
        return data;
    }
}
