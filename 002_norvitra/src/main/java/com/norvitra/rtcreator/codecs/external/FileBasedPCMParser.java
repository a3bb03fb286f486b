/*
 * Parser base for decoders that produce WAVE. prepare writes the input bytes to a temp file whose
 * name carries the subclass's suffix. run calls executeDecoder, opens the resulting WAVE as the
 * parsed ringtone, and stores the bitrate from calculateRingtoneBitrate.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.IOException;

public abstract class FileBasedPCMParser extends FileBasedExternalParser {
  
  protected abstract String getRequiredFilenameSuffix();
  
  public FileBasedPCMParser(String path) {
    super(path);
  }

  protected void prepare(byte[] bytes) {
    super.prepare();
    // Only the input name gets the suffix. filenameOut was already set from the plain name, so a
    // base name X gives input X.mp3 and output X0.
    filenameIn = filenameIn + getRequiredFilenameSuffix();
    try {
      IOUtils.saveByteArrayContentsToFile(new File(filenameIn), bytes);
    } catch (IOException e) {
      throw new RingtoneConvertException("Intermediate input file couldn't be saved.", e);
    }  
  }

  protected void run() {
    executeDecoder();
    try {
      ringtone = Ringtone.openRingtone("WAVE", filenameOut);
      ((PCMRingtone) ringtone).setBitrate(calculateRingtoneBitrate());
    } catch (IOException e) {
      throw new RingtoneConvertException("Temporary WAVE file couldn't be read", e);
    }
  }
  
  /**
   * Called from run after the decoder has finished, while both temp files still exist, because
   * cleanup only happens after run returns.
   */
  protected double calculateRingtoneBitrate() {
    return -1;
  }
  
}
