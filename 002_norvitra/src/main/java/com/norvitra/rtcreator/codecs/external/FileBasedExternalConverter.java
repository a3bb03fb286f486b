/*
 * Gives converters their temporary files. prepare takes a new temp name for the input and appends
 * "0" for the output, and cleanup deletes both files.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.tempfiles.TempFiles;

import java.io.File;
import java.util.Random;

public abstract class FileBasedExternalConverter extends AbstractExternalConverter {
  
  protected String filenameIn;
  
  protected String filenameOut;
  
  protected static Random random = new Random();
  
  protected void prepare() {
    filenameIn = TempFiles.getTempFileName();
    filenameOut = filenameIn + "0";
  }
  
  protected void cleanup() {
    // File.delete returns false instead of throwing when a file is absent, so cleanup is harmless
    // if either file was never created.
    new File(filenameIn).delete();
    new File(filenameOut).delete();
  }
  
}
