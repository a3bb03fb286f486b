/*
 * Encodes a ringtone to AMR with an external program. prepare writes a mono, 16-bit, 8000 Hz WAVE
 * rendering to the input temp file. executeEncoder runs path with wav2amr, the input and output
 * names and the trimmed mrMode, and the inherited run checks for and reads the output.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;

public class MikSoftAMRConverter extends FileBasedAMRConverter {

    private String path;
    
    private String mrMode;

    public MikSoftAMRConverter(String path, String mrMode) {
      this.path = path;
      this.mrMode = mrMode;
    }
    
    protected void prepare() {
      // Assigns the temp file names, which must happen before the WAVE bytes are saved.
      super.prepare();
      try {
        IOUtils.saveByteArrayContentsToFile(new File(filenameIn), 
            ringtone.getRingtoneBytes("WAVE MONO 16-BITS FREQUENCY-8000"));
      } catch (IOException e) {
        throw new RingtoneConvertException("Intermediate WAVE file couldn't be saved.", e);
      }  
    }

    public void executeEncoder() {
      String q = "\"";
      String[] commands = new String[] {
          path, "wav2amr", filenameIn, filenameOut, mrMode.trim()};
      try {
        ExternalProcess.execute(commands);
      } catch (IOException e) {
        throw new RingtoneParseException("External application invocation error occured", e);
      }
    }
    
}
