/*
 * Encodes a ringtone to AAC with an external encoder. The inherited prepare writes a WAVE
 * rendering to filenameIn. executeEncoder reopens that file to check the requested bitrate against
 * a limit derived from its sampling rate and channel count, then runs the encoder, and the
 * inherited run reads filenameOut. Optional MPEG-4 packing adds metadata tags to the command.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.StringOptionList;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneMetaInformation;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.IOException;

public class FileBasedFAACConverter extends FileBasedPCMConverter {
  
  private String path;
  /**
   * Kilobits per second as decimal text. It is parsed with Integer.parseInt, so non-numeric text
   * throws NumberFormatException.
   */
  private String bitRate;
  /**
   * Passed with -c only when positive; zero or a negative value omits the option.
   */
  private int sampleRate;
  private boolean packIntoMpeg4;
  private RingtoneMetaInformation metaInfo;
  
  public FileBasedFAACConverter(String path, String bitRate, int sampleRate, 
      RingtoneMetaInformation metaInfo, boolean packIntoMpeg4) {
    this.path = path;
    this.bitRate = bitRate;
    this.sampleRate = sampleRate;
    this.packIntoMpeg4 = packIntoMpeg4;
    this.metaInfo = metaInfo;
  }
  
  public void executeEncoder() {
    PCMRingtone ringtone;
    try {
      ringtone = (PCMRingtone) Ringtone.openRingtone("WAVE", filenameIn);
    } catch (IOException e) {
      throw new RingtoneParseException("Can't read intermediate wave file", e);
    }
    // The limit is 6 bits per sample per channel. For 8000 Hz mono, 8000*1*6 = 48000 bit/s, so a
    // bitRate of "64" (64000) is rejected while "48" (48000) passes.
    if (((ringtone.getSamplingRate() * ringtone.getChannelCount() * 6) < Integer.parseInt(bitRate) * 1000)) {
      throw new RingtoneParseException("Bitrate limit is exceeded. Use lower bitrate for conversion.");

    }
    
    try {
      ExternalProcess.execute(getExecuteCommandArray());
    } catch (IOException e) {
      e.printStackTrace();
      throw new RingtoneParseException("FAAC invocation error occured", e);
    }
  }
    
  private String[] getExecuteCommandArray() {
    StringOptionList commandList = new StringOptionList();
    commandList.add(path);
    commandList.add("-b", bitRate);
    commandList.add("-o", filenameOut);
    if (sampleRate > 0) { 
      commandList.add("-c", sampleRate);
    }
    if (packIntoMpeg4) {
      commandList.add("-w");
      // The metadata options are added after -w and before the input file name.
      commandList.add(getMpeg4Options());
    }
    // The input file is added last, after every option.
    commandList.add(filenameIn);
    return commandList.toStringArray();
  }
  
  private StringOptionList getMpeg4Options() {
    StringOptionList commandList = new StringOptionList();
    // metaInfo must be non-null whenever packIntoMpeg4 is true, since each of these calls
    // dereferences it.
    commandList.addIfNotEmpty("--artist", 
        metaInfo.getStringInfo(RingtoneMetaInformation.ARTIST));
    commandList.addIfNotEmpty("--writer", 
        metaInfo.getStringInfo(RingtoneMetaInformation.COMPOSER));
    commandList.addIfNotEmpty("--title", 
        metaInfo.getStringInfo(RingtoneMetaInformation.TITLE));
    commandList.addIfNotEmpty("--genre", 
        metaInfo.getStringInfo(RingtoneMetaInformation.GENRE));
    commandList.addIfNotEmpty("--album", 
        metaInfo.getStringInfo(RingtoneMetaInformation.ALBUM));
    commandList.addIfNotEmpty("--track", 
        metaInfo.getStringInfo(RingtoneMetaInformation.TRACK));
    commandList.addIfNotEmpty("--year", 
        metaInfo.getStringInfo(RingtoneMetaInformation.YEAR));
    commandList.addIfNotEmpty("--comment", 
        metaInfo.getStringInfo(RingtoneMetaInformation.COMMENT));
    return commandList;
  }

}
