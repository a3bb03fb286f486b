package com.norvitra.rtcreator.sound.aac;

import com.norvitra.rtcreator.sound.mp3.ID3TagHandler;

public class ADTSRingtone {
  public static boolean accepts(byte[] samples) {
    int offset = 0;
    if (ID3TagHandler.isID3TagSecondVersionAtStart(samples)) {
      int id3TagFullSize = ID3TagHandler.calcID3TagSecondVersionFullSize(samples, offset);
      offset += id3TagFullSize;
    }
    while (offset < samples.length) {
      if (ADTSFrameHeader.accept(samples, offset)) {
        int adtsFrameHeaderLength = ADTSFrameHeader.getAacFrameLength(samples, offset);
        offset += adtsFrameHeaderLength;
      } else {
        if (!ID3TagHandler.isID3TagFirstVersion(samples, offset)) {
          return false;
        } else {
          offset += 128;
        }
      }
    }
    if (offset != samples.length) return false;
    return true;
  }
}
