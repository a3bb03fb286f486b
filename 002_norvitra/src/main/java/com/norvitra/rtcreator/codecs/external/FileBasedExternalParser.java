/*
 * Parser base that runs an external decoder between two temporary files. prepare assigns an input
 * name from TempFiles and an output name made by appending "0". executeDecoder runs the subclass's
 * command array, turning an IOException into RingtoneParseException, and cleanup deletes both
 * files.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.tempfiles.TempFiles;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;

public abstract class FileBasedExternalParser extends AbstractExternalParser {
  
  protected String path;
  
  protected String filenameIn;
  
  protected String filenameOut;
  
  /**
   * Builds the argument vector, usually from path, filenameIn and filenameOut, so it is only
   * meaningful after prepare has assigned those names.
   */
  protected abstract String[] getExecuteCommandArray();

  public FileBasedExternalParser(String path) {
    this.path = path;
  }
  
  /**
   * This differs from the abstract prepare(byte[]); subclasses call it from their own
   * prepare(byte[]).
   */
  protected void prepare() {
    filenameIn = TempFiles.getTempFileName();
    filenameOut = filenameIn + "0";
  }
  
  protected void cleanup() {
    new File(filenameIn).delete();
    new File(filenameOut).delete();
  }

  protected void executeDecoder() {
    try {
      ExternalProcess.execute(getExecuteCommandArray());
    } catch (IOException e) {
      throw new RingtoneParseException("External application invocation error occured", e);
    }
  }
  
}
