/*
 * Base for parsers that run an external program: parse calls prepare with the input bytes, then
 * run, and calls cleanup in a finally block so it follows run even when run throws, returning the
 * ringtone run stored.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;

public abstract class AbstractExternalParser {
  
  protected Ringtone ringtone;

  public Ringtone parse(byte[] bytes) throws RingtoneParseException {
    prepare(bytes);
    try {
      run();
    } finally {
      cleanup();
    }
    return ringtone;
  }
  
  protected abstract void prepare(byte[] bytes);
  
  protected abstract void run();
  
  protected abstract void cleanup();

}
