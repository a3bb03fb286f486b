/*
 * Encodes a ringtone as CMX by handing it to an external converter picked from the environment's
 * CMX configuration. Only the Qualcomm entry is supported, and any other configured name raises a
 * conversion exception. The first checked CMX option chooses the output specification string.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.external.FileBasedExternalConverter;
import com.norvitra.rtcreator.codecs.external.QualcommCMXConverter;

import java.io.FileOutputStream;

/**
 * CMXConverter.
 */
public class CMXConverter extends AbstractRingtoneConverter {
  
  /** Constant for Qualcomm converter specification. */
  public static final String QUALCOMM_CONVERTER = "QUALCOMM";
  
  @Override
  public byte[] convert(Ringtone ringtone, Options options) {
    // Element 0 names the converter and element 1 is passed unchanged to the Qualcomm converter's
    // constructor.
    String[] encoderInfo = Environment.getCMXConverterConfig();
    if (encoderInfo[0].equals("")) {
      throw new RingtoneConvertException("CMX converter is not configured!");
    }
    if (encoderInfo[0].equalsIgnoreCase(QUALCOMM_CONVERTER)) {
      // getCheckedOptions returns indexes into CMX_OPTIONS, so specs[0] selects the first matching
      // entry; when none is checked the " CMX40" default is kept.
      int[] specs = options.getCheckedOptions(RingtoneConstants.CMX_OPTIONS);
      String specifications = " CMX40";
      if (specs.length > 0) {
        specifications = RingtoneConstants.CMX_OPTIONS[specs[0]];
      }
      FileBasedExternalConverter converter = null;
      if (encoderInfo[0].equalsIgnoreCase(QUALCOMM_CONVERTER)) {
        converter = new QualcommCMXConverter(encoderInfo[1], specifications);
      }
      return converter.convert(ringtone);
    } else {
      throw new RingtoneConvertException("Unsupported CMX encoder used");
    }
  }

  /**
   * Gets supported codecs.
   *
   * @return supported codecs
   */
  public static String[] getSupportedCodecs() {
    return new String[]{QUALCOMM_CONVERTER};
  }

  /**
   * Converts a sample WAVE file with the " CMX30" option and writes the resulting bytes to a .pmd
   * file.
   */
  public static void main(String[] args) {
    CMXConverter converter = new CMXConverter();
    try {
      Ringtone ringtone = Ringtone.openRingtone("WAVE", 
          "D:/Testing/Ringtones/chimes.wav");
      
      FileOutputStream out = new FileOutputStream(
          "D:/Testing/Ringtones/chimes_CMX_2X.pmd");
      out.write(converter.convert(ringtone, new Options(" CMX30")));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
