/*
 * Decodes AAC input into a WAVE file with an external decoder, then sets the ringtone's bitrate.
 * calculateRingtoneBitrate runs the program again with -i and captures its text. It takes the
 * number before "kbps," or, when that is absent, estimates kilobits per second from the input file
 * size and the seconds value before "sec".
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.util.PatternUtils;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class FileBasedFAADParser extends FileBasedPCMParser {
  
  private static final int BITS_PER_BYTE = 8;
  private static final int KILO = 1024;

  public FileBasedFAADParser(String path) {
    super(path);
  }
  
  protected String[] getExecuteCommandArray() {
    return new String[] {path, "-o", filenameOut, filenameIn};
  }
  
  /**
   * Returning null makes FileBasedPCMParser append the text "null" to the input name, because
   * string concatenation converts null that way.
   */
  protected String getRequiredFilenameSuffix() {
    return null;
  }
  
  protected double calculateRingtoneBitrate() {
    // use the bitrate reported by FAAD, otherwise estimate it from file size and duration
    Pattern durationPattern = Pattern.compile("(\\d*\\.\\d*)\\s*sec");
    Pattern bitratePattern = Pattern.compile("(\\d*)\\s*kbps,");
    String ringtoneInfo = getRingtoneInfo();
    // Both patterns are matched against the same captured info text; either may yield null when
    // its pattern is absent.
    String sDuration = PatternUtils.getFirstGroup(durationPattern, ringtoneInfo);
    String sBitrate = PatternUtils.getFirstGroup(bitratePattern, ringtoneInfo);
    if (sBitrate != null) {
      return Integer.parseInt(sBitrate);
    } else {
      if (sDuration == null) {
        throw new RingtoneConvertException("Can't define duration");
      }
      float duration = Float.parseFloat(sDuration);
      // For example, a 32000-byte file lasting 8.0 s gives 32000*8/(8.0*1024) = 31.25.
      return ((double) (new File(filenameIn).length() * BITS_PER_BYTE) / (duration * KILO));
    }
  }

  private String getRingtoneInfo() {
    StringWriter writer = new StringWriter();
    try {
      ExternalProcess.execute(new String[] {path, "-i", filenameIn}, null, null, writer);
    } catch (IOException e) {
      throw new RingtoneConvertException(e);
    }
    return writer.toString();
  }
  
}
