/*
 * Recognizes CMX data by its leading "cmid" bytes, delegates parsing to CMXFile, and reports the
 * CMX version found after a "vers" marker.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.cmx.CMXFile;

/**
 * CMXParser1.
 */
public class CMXParser1 implements RingtoneParser {

  public Ringtone parse(byte[] ringtoneData) throws RingtoneParseException {
    return (new CMXFile(ringtoneData)).convertToRingtone();
  }

  public boolean accepts(byte[] ringtoneData) {
    // More than four bytes are required, so a buffer holding exactly "cmid" is rejected.
    if ((ringtoneData.length > 4) && (ringtoneData[0] == 'c')
        && (ringtoneData[1] == 'm') && (ringtoneData[2] == 'i')
        && (ringtoneData[3] == 'd')) {
      return true;
    }
    return false;
  }

  public String getFormatInfo(byte[] ringtoneData) {
    // The bound length - 9 keeps i + 9 inside the array; arrays of nine bytes or fewer skip the
    // loop and return "".
    for (int i = 0; i < ringtoneData.length - 9; i++) {
      if ((ringtoneData[i] == 'v') && (ringtoneData[i + 1] == 'e')
          && (ringtoneData[i + 2] == 'r') && (ringtoneData[i + 3] == 's')) {
        // The version is the four bytes at offsets 6 to 9 from the marker, so "vers", two bytes,
        // then "0510" gives "CMX CMX41". A version matching no branch lets the scan continue to
        // the next marker.
        String version = new String(new byte[] { ringtoneData[i + 6],
            ringtoneData[i + 7], ringtoneData[i + 8], ringtoneData[i + 9] });
        if (version.startsWith("01")) {
          return new String("CMX CMX1X");
        } else if (version.startsWith("03")) {
          return new String("CMX CMX2X");
        } else if (version.equals("0400")) {
          return new String("CMX CMX30");
        } else if (version.equals("0401")) {
          return new String("CMX CMX31");
        } else if (version.equals("0500")) {
          return new String("CMX CMX40");
        } else if (version.equals("0510")) {
          return new String("CMX CMX41");
        } else if (version.equals("0520")) {
          return new String("CMX CMX43");
        }
      }
    }
    return "";
  }
}
