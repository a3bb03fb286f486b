package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.utils.NoteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Helper class to convert a ringtone to a proper EMS ringtone.
 */
class EmsCompactSmsMaker {
  /**
   * Fixed and known maximum length of an EMS ringtone.
   */
  private static final int MAX_IMELODY_LENGTH = 128;

  /**
   * RINGTONE_ELEMENT_ID.
   */
  private static final byte RINGTONE_ELEMENT_ID = 12;

  /**
   * CONCATENATION_ELEMENT_ID.
   */
  private static final byte CONCATENATION_ELEMENT_ID = 0;

  /**
   * UPI_ELEMENT_ID.
   */
  private static final byte UPI_ELEMENT_ID = 19;
  
  /**
   * The constructor recomputes this from the body size, so it can differ from the count the caller
   * asked for.
   */
  int numberOfSms;
  
  byte[] ringtone;
  
  byte[] ringtoneHeader;
  
  byte[] ringtoneFooter;
  
  /**
   * Pointer to the current message to be processed in order to fragment
   * the ringtone into several SMS messages if needed.
   */
  int currentSms;
  
  /**
   * Pointer to the current ringtone byte.
   */
  int currentRingtoneByte;
  
  /**
   * Pointer to the current SMS message byte.
   */
  int currentSmsByte;
  
  /**
   * The header is everything up to and including the last "MELODY:", and the footer starts at the
   * last CRLF. The length budget counts the header and footer once per message. For 3 messages
   * with a 40-byte header and a 15-byte footer: 128*3 - 2*55 = 274.
   */
  public EmsCompactSmsMaker(Ringtone rt, String options, int numberOfSms) {

    String ring = new String(rt.getRingtoneBytes(options));
    int headerPos = ring.lastIndexOf("MELODY:") + 7;
    int footerPos = ring.lastIndexOf("\r\n");
    String header = ring.substring(0, headerPos);
    String footer = ring.substring(footerPos);

    // rt now refers to the limited ringtone. The header and footer come from the unlimited
    // rendering in ring.
    rt = rt.limit(options, MAX_IMELODY_LENGTH * numberOfSms
        - (numberOfSms - 1) * (header.length() + footer.length()));
    
    ringtone = rt.getRingtoneBytes(options);
    ringtoneHeader = ring.substring(0, headerPos).getBytes();
    ringtoneFooter = ring.substring(footerPos).getBytes();
    
    String ring2 = new String(ringtone);
    headerPos = ring2.lastIndexOf("MELODY:") + 7;
    footerPos = ring2.lastIndexOf("\r\n");
    
    // Only the melody body between the header and the footer is kept. The header and footer are
    // re-sent in every message.
    ringtone = ring2.substring(headerPos, footerPos).getBytes();

    // Ceiling division by the body bytes per message. With 200 body bytes and a 55-byte header
    // plus footer, each message holds 73 bytes: 199/73 + 1 = 3.
    this.numberOfSms = ((ringtone.length - 1) /
        (MAX_IMELODY_LENGTH - ringtoneHeader.length - ringtoneFooter.length)) + 1;
    currentSms = 0;
    currentSmsByte = 0;
    currentRingtoneByte = 0;
  }

  /**
   * Modifies a ringtone's octave scale.
   *
   * @param r
   *            The ringtone.
   * @param scale
   *            The scale.
   */
  private void setScale(MonoRingtone r, int scale) {
    // Only TempoNote elements change; other elements in the note list are left as they are.
    for (Object n : r.getNotes()) {
      if (n instanceof TempoNote) {
        ((TempoNote) n).setScale(scale);
      }
    }
  }

  /**
   * Modifies a ringtone's octave scale.
   *
   * @param r
   *            The ringtone.
   * @param scale
   *            The scale.
   */
  private void setScale(PolyRingtone r, int scale) {
    for (Object part : r.getScore().getParts()) {
      for (Object o : ((Part) part).getNotes()) {
        if (o instanceof TimeNote) {
          TimeNote n = (TimeNote) o;
          // The note name is kept and moved into the given octave.
          n.setNote(NoteUtils.getPitchFromNote(scale, NoteUtils
              .getNoteFromPitch(n.getNote())));
        }
      }
    }
  }

  /**
   * Gets the bytes to form the following SMS message.
   *
   * @return null if there are no more SMS form
   * @throws IOException 
   */
  public byte[] getNextSms() throws IOException {
    // if the whole ringtone has been processed
    if (currentRingtoneByte >= ringtone.length) {
      return null;
    }

    // calculate how many bytes of data can be included in the SMS
    // the maximum message size is 128 bytes    
    final int maxAvailable = ringtoneHeader.length + ringtoneFooter.length +
      ringtone.length - currentRingtoneByte;
    
    // maximum bytes that should be added for an sms
    final int fragmentSize = Math.min(MAX_IMELODY_LENGTH, maxAvailable);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    // Reset for each message, because the count is per message.
    currentSmsByte = 0;

    if (numberOfSms == 1) {
      // then the header is: [RL=L+3] [RID=0CH] [REL=L+1] [DCB]
      currentSmsByte += writeSingleSmsHeader(dos, fragmentSize);
    } else {
      // The header will be:
      // [UDL=L+8] [UDHI=00H] [CEH=03H] [CEL=99H] [NB]
      // [SIF] [RID=0CH] [REL=L+1] [DCB]
      currentSmsByte += writeMultipleSmsHeader(dos, fragmentSize);
    }
    
    currentSmsByte += writeSmsBody(dos, fragmentSize);

    currentSms += 1;
    // The message is returned as hex text, not raw bytes.
    return NumericUtils.getHexFromBytes(baos.toByteArray()).getBytes();
  }

  /**
   * Appends the Not-divided SMS header to the message.
   *
   * @param dos
   *          Output stream where to add the output data.
   * @param maxDataSize
   *          Size of the fragment, including the iMelody header and footer.
   * @return Number of bytes included.
   * @throws IOException
   *           On Output stream error.
   */
  private int writeSingleSmsHeader(DataOutputStream dos, int maxDataSize)
    throws IOException {
    int headerSize = 2 + 1;

    byte DCB = 0;
    // single sms. No concatenation header is needed
    // [RL=L+3] [RID=0CH] [REL=L+1] [DCB]
    dos.writeByte((byte) (maxDataSize + headerSize));
    dos.writeByte(RINGTONE_ELEMENT_ID);
    dos.writeByte((byte) (maxDataSize + 1));
    dos.writeByte(DCB);

    // Return header length
    return 5;
  }

  /**
   * Appends the Divided SMS header to the message.
   *
   * @param dos
   *          Output stream where to add the last data.
   * @param maxDataSize
   *          Size of the fragment, including the iMelody header and footer.
   * @return Number of bytes included.
   * @throws IOException
   *           On Output stream error.
   */
  private int writeMultipleSmsHeader(DataOutputStream dos, int maxDataSize)
    throws IOException {
    int headerSize = 8;

    byte DCB = 0; 
    // [UDL=L+8] [UDHI=00H] [CEH=03H] [CEL=99H] [NB]
    // [SIF] [RID=0CH] [REL=L+1] [DCB]
    dos.writeByte(maxDataSize + headerSize);
    dos.writeByte(0);
    dos.writeByte(3);
    // Every fragment carries the same fixed reference 0x99, which groups them as one concatenated
    // message.
    dos.writeByte(0x99);
    // The total message count, then the 1-based sequence number of this message.
    dos.writeByte(numberOfSms);
    dos.writeByte(currentSms + 1);

    dos.writeByte(RINGTONE_ELEMENT_ID);
    dos.writeByte((byte) (maxDataSize + 1));
    dos.writeByte(DCB);

    // Return header length
    return 9;
  }

  /**
   * Appends the given number of bytes of ringtone data to the message.
   *
   * @param dos
   *          Output stream where to add the last data. Assumes that
   *          numberOfBytes <= remainingBytes, so no limit checking is
   *          performed.
   * @param numberOfBytes
   *          Number of bytes to include.
   * @return Number of bytes included.
   * @throws IOException
   *           On Output stream error.
   */
  private int writeSmsBody(DataOutputStream dos, int numberOfBytes)
    throws IOException {
    // the real number of data
    int maximumNumberOfBytes = numberOfBytes - ringtoneHeader.length
      - ringtoneFooter.length;

    dos.write(ringtoneHeader);
    // Writes the fragment size minus the header and footer. This assumes the fragment size is at
    // least the header plus footer length.
    dos.write(ringtone, currentRingtoneByte, maximumNumberOfBytes);
    currentRingtoneByte += maximumNumberOfBytes;
    dos.write(ringtoneFooter);

    // return number of total meaningful bytes included
    return numberOfBytes;
  }
}
