/*
 * Decodes MP3 to WAVE by running the program at path with --decode, reading the .mp3-suffixed
 * input temp file and writing the output temp file.
 */
package com.norvitra.rtcreator.codecs.external;

public class FileBasedLameParser extends FileBasedPCMParser {
  
  public FileBasedLameParser(String path) {
    super(path);
  }
  
  protected String[] getExecuteCommandArray() {
    return new String[] {path, "--decode", filenameIn, filenameOut};
  }

  protected String getRequiredFilenameSuffix() {
    return ".mp3";
  }

  
}
