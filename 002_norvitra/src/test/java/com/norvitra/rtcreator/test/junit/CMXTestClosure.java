/*
 * Filename filter that accepts a name only when it ends with ".pmd", case-sensitively, ignoring
 * the directory argument.
 */
package com.norvitra.rtcreator.test.junit;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accept file names ending with [.pmd].
 */
class CMXTestClosure implements FilenameFilter {

  private final CMXTest test;

  CMXTestClosure(CMXTest test) {
    this.test = test;
  }

  public boolean accept(File dir, String name) {
    return name.endsWith(".pmd");
  }
}
