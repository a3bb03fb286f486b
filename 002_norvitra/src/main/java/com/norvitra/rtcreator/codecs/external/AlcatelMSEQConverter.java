/*
 * Converts a ringtone to the Alcatel SEQ format. The inherited prepare names the temp files, and
 * this prepare saves the ringtone's MIDI rendering to the input one. run then invokes the
 * configured command-line converter with a phone profile option and reads the produced SEQ file
 * into the result bytes.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;

public class AlcatelMSEQConverter extends FileBasedExternalConverter {
  
  // MSEQ converter program path
  private String path;
  
  /**
   * Appended directly after "One Touch" in the profile argument, so a value of "X" yields
   * /profile="One TouchX".
   */
  private String mobilePhoneProfile;
  
  public AlcatelMSEQConverter(String path, String mobilePhoneProfile) {
    this.path = path;
    this.mobilePhoneProfile = mobilePhoneProfile;
  }
    
  protected void prepare() {
    // Must come first because it assigns filenameIn, which the MIDI bytes are written to.
    super.prepare();
    try {
      IOUtils.saveByteArrayContentsToFile(new File(filenameIn), ringtone.getRingtoneBytes("MIDI"));
    } catch (IOException e) {
      throw new RingtoneConvertException("Intermediate file couldn't be saved.", e);
    }  
  }
  
  public void executeEncoder() {
    String midi = filenameIn;
    String profile = "/profile=\"One Touch" + mobilePhoneProfile + "\" ";
    String ouput = "/converter=SEQ ";
    
    // Arguments are joined into one space-separated command string. The profile and converter
    // parts already end with a space.
    String executeCommand = path + " " + midi + " " + profile + ouput;
    try {
      ExternalProcess.execute(executeCommand);
    } catch (IOException e) {
      throw new RingtoneParseException("External application invocation error occured", e);
    }
  }
  
  protected void run() {
    executeEncoder();
    try {
      bytes = IOUtils.getFileContents(new File("C:/Project/MSEQ/walkkure.SEQ"));
    } catch (IOException e) {
      throw new RingtoneConvertException("Temporary SEQ file couldn't be read", e);
    }
  }
}
