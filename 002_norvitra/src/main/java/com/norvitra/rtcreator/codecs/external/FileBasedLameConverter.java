/*
 * Encodes the WAVE temp file to MP3 by running lame with -h and --abr. path is prepended directly
 * to "lame", so it must be empty or end with a separator.
 */
package com.norvitra.rtcreator.codecs.external;

public class FileBasedLameConverter extends FileBasedPCMConverter {
  
  private String path;

  private String bitRate;

  public FileBasedLameConverter(String path, String bitRate) {
    this.path = path;
    this.bitRate = bitRate;
  }

  public void executeEncoder() {
    String processPath = "";
    String q = "";
    String s = processPath + path + "lame -h --abr " + bitRate + " " + q + filenameIn + q + " " + q
        + filenameOut + q;
    ExternalApplicationRunner runner = new ExternalApplicationRunner(s);
    // The error output is copied to standard output, and the exit status is discarded.
    runner.run(false, true);
  }
  
}
