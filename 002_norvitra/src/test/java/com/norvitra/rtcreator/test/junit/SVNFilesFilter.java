package com.norvitra.rtcreator.test.junit;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accept file names that do not start with [.svn]
 */
public class SVNFilesFilter implements FilenameFilter {

  /**
   * Any name starting with ".svn" is rejected, not only ".svn" itself. The directory is ignored.
   */
  public boolean accept(File dir, String name) {
    if (name.startsWith(".svn")) {
      return false;
    }
    return true;
  }
}
