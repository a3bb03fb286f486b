/*
 * Produces EMS ringtone SMS payloads. The ringtone is rendered as compact iMelody with the fixed
 * FORMAT options plus any NO-HEADERS or NO-BEAT flag, then split into up to the requested number
 * of messages by EmsCompactSmsMaker. Each message is written followed by CR LF, and PCM ringtones
 * yield an empty array.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * EmsConverter.
 */
public class EmsConverter extends AbstractRingtoneConverter {
  
  /** EmsConverter constant descriptor. */
  private static final String FORMAT = "IMELODY COMPACT "
    + "CONSTANT-VOLUME NO-SPECIALS FORBID-SPECIAL-NOTES NO-CRLF";
  
  @Override
  public byte[] convert(Ringtone ringtone, Options options)
      throws RingtoneConvertException {
    if (ringtone instanceof PCMRingtone) {
      return new byte[0];
    }

    boolean noHeaders = options.checked(" NO-HEADERS");
    boolean noBeat = options.checked(" NO-BEAT");
    
    // Strips the trailing "=" so the check is for " NUMBER-OF-MESSAGES"; its value is read from
    // the option table under the trimmed key.
    String spec = " NUMBER-OF-MESSAGES=".substring(0,
        " NUMBER-OF-MESSAGES=".length() - 1);
    boolean hasNumberOfMessages = options.checked(spec);
    String value = (String) options.getOptionTable().get(spec.trim());
    
    int numberOfSms;
    if (hasNumberOfMessages) {
      // A value that is not an integer throws NumberFormatException here.
      numberOfSms = new Integer(value);
    } else {
      numberOfSms = 1;
    }

    StringBuffer specs = new StringBuffer("");
    if (noHeaders) {
      specs.append(" NO-HEADERS");
    }
    if (noBeat) {
      specs.append(" NO-BEAT");
    }
    String optionSpecs = specs.toString();

    EmsCompactSmsMaker messageMaker =
      new EmsCompactSmsMaker(ringtone,
        new StringBuffer()
            .append(EmsConverter.FORMAT)
            .append(optionSpecs).toString(),
        numberOfSms);
    
    try {
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Stops early when the maker returns null, meaning all ringtone bytes are already placed, so
      // fewer messages than requested may be written.
      for (int i = 0; i < numberOfSms; i++) {
        byte[] sms = messageMaker.getNextSms();
        if (sms == null) {
          break;
        }
        baos.write(sms);
        baos.write(new byte[] {13, 10});
      }
      baos.close();
      
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RingtoneConvertException("Error writing EMS");
    }
  }
  
  public static void main(String[] args) throws IOException {
    Ringtone rt = Ringtone.openRingtone("IMELODY",
        "D:/Testing/Ringtones/imelody/walkure.12.imy");
    
    rt.saveRingtone("EMS NUMBER-OF-MESSAGES=4", "D:/Testing/4.ems");
  }
}
