/*
 * Reports whether a byte array holds MPEG-4 audio by parsing it into boxes and searching the
 * result for an mp4a box.
 */
package com.norvitra.rtcreator.sound.aac;

import com.norvitra.rtcreator.sound.mp4.BoxFactory;
import com.norvitra.rtcreator.sound.mp4.BoxUtils;

public class AACMP4Ringtone {
  public static boolean accepts(byte[] samples) {
    if (BoxUtils.searchBox(BoxFactory.parseMpeg(samples), "mp4a") != null) {
      return true;
    }
    return false;
  }
}
