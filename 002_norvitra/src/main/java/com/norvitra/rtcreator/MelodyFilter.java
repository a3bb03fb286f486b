package com.norvitra.rtcreator;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the ringtone files of a folder by their extension, and every folder (so that the folders
 * below are searched too)
 */
public class MelodyFilter implements FileFilter {

  /**
   * Extensions of the ringtone formats that can be read
   */
  private String[] filter = new String[]{
      "txt", "rtttl", "rtx", "mid", "midi", "imy", "emy", "ott", "nokia", "rng", "bin", "noktxt",
      "mot", "motbin", "mmf", "smaf", "spf", "sagem", "sag", "srt", "rmi", "rmid", "wav", "wave",
      "au", "snd", "aiff", "mp3", "aac", "amr", "awb", "qcp", "pmd", "mld"};

  public MelodyFilter() {
  }

  /**
   * Sets the extensions of the files to accept (without the dot, e.g. "mid"; case doesn't matter)
   */
  public void setFilter(String[] filter) {
    this.filter = filter;
  }

  public boolean accept(File file) {
    if (file.isDirectory()) return true;
    String name = file.getName().toLowerCase();
    for (int i = 0; i < filter.length; i++) {
      if (name.endsWith("." + filter[i].toLowerCase())) return true;
    }
    return false;
  }
}
