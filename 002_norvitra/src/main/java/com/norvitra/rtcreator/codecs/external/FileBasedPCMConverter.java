/*
 * Converter base whose prepare writes the ringtone's WAVE rendering to the input temp file. Its
 * run calls the subclass's executeEncoder, then reads the output temp file into the result bytes.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.IOException;

public abstract class FileBasedPCMConverter extends FileBasedExternalConverter {

  protected void prepare() {
    // Must come first because it assigns filenameIn and filenameOut.
    super.prepare();
    try {
      IOUtils.saveByteArrayContentsToFile(new File(filenameIn), ringtone.getRingtoneBytes("WAVE"));
    } catch (IOException e) {
      throw new RingtoneConvertException("Intermediate WAVE file couldn't be saved.", e);
    }
  }
  
  protected void run() {
    // The subclass encoder is expected to write filenameOut, which is read right after it returns.
    executeEncoder(); 
    try {
      bytes = IOUtils.getFileContents(new File(filenameOut));
    } catch (IOException e) {
      throw new RingtoneConvertException("Temporary output file couldn't be read", e); 
    }
  }

  public abstract void executeEncoder();

}
