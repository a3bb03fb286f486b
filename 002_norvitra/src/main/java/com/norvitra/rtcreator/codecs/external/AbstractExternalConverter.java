package com.norvitra.rtcreator.codecs.external;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

/**
 * A base class extended by converters implementation that use external command line programs.
 * 
 */
public abstract class AbstractExternalConverter {
  
  protected Ringtone ringtone;
  
  protected byte[] bytes;

  /**
   * Runs prepare, run and cleanup in that order and returns whatever run left in bytes. State
   * lives in fields, so calls on one instance must not overlap.
   */
  public byte[] convert(Ringtone ringtone) throws RingtoneConvertException {
    this.ringtone = ringtone;
    // prepare runs outside the try, so cleanup is reached only if prepare returns; an exception
    // from run still gets cleanup before it propagates.
    prepare();
    try {
      run();
    } finally {
      cleanup();
    }
    return bytes;
  }

  protected abstract void prepare();
  
  protected abstract void run();
  
  protected abstract void cleanup();

}
