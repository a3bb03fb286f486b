package com.norvitra.rtcreator;

/**
 * Interface for ringtone converters.
 *
 */
public interface RingtoneConverter {

    // Methods ---------------------------------------------------------------

    /**
     * Converts ringtone to given destination format.
     */
    public byte[] convert(Ringtone ringtone, Options options)
        throws RingtoneConvertException;
}
