/*
 * Base for AMR parsers that write the raw input bytes to a fresh temporary file before the decoder
 * runs.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.IOException;

public abstract class FileBasedAMRParser extends FileBasedExternalParser {
  
  public FileBasedAMRParser(String path) {
    super(path);
  }
  
  protected void prepare(byte[] bytes) {
    // This no-argument prepare assigns filenameIn and filenameOut, so it must precede the save.
    super.prepare();
    try {
      IOUtils.saveByteArrayContentsToFile(new File(filenameIn), bytes);
    } catch (IOException e) {
      throw new RingtoneConvertException("Intermediate AMR file couldn't be saved.", e);
    }  
  }

}
