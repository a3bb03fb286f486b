package com.norvitra.rtcreator;

import java.io.Serializable;

/**
 * This class is an abstract parent for all converters
 */
public abstract class AbstractRingtoneConverter implements RingtoneConverter, Serializable {
  public byte[] convert(Ringtone song) throws RingtoneConvertException {
    return convert(song, new Options());
  }

  /**
   * The parameter string is handed to the Options constructor.
   */
  public byte[] convert(Ringtone song, String param) throws RingtoneConvertException {
    return convert(song, new Options(param));
  }
}
