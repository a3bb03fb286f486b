/*
 * Maps AU format identifiers to codec instances so a caller can pick the coder for a header's
 * format number. The map is filled once in the static block, and getCodec looks the id up,
 * returning null for any format without an entry.
 */
package com.norvitra.rtcreator.sound.au;

import java.util.HashMap;
import java.util.Map;

public class AuCodecs {
  public static final int FORMAT_ULAW = 1;
  public static final int FORMAT_PCM_8_BIT = 2;
  public static final int FORMAT_PCM_16_BIT = 3;
  public static final int FORMAT_PCM_24_BIT = 4;
  public static final int FORMAT_PCM_32_BIT = 5;
  public static final int FORMAT_ALAW = 27;
  public static final int FORMAT_G721 = 23;
  public static final int FORMAT_G723_3_BIT = 25;
  public static final int FORMAT_G723_5_BIT = 26;
  
  private static Map auCodecs = new HashMap();
  
  static {
    auCodecs.put(new Integer(FORMAT_PCM_8_BIT), new Pcm8bitAuCodec());
    auCodecs.put(new Integer(FORMAT_PCM_16_BIT), new Pcm16bitAuCodec());
    auCodecs.put(new Integer(FORMAT_PCM_24_BIT), new Pcm24bitAuCodec());
    auCodecs.put(new Integer(FORMAT_PCM_32_BIT), new Pcm32bitAuCodec());
    
    auCodecs.put(new Integer(FORMAT_ULAW), new MuLawAuCodec());
    auCodecs.put(new Integer(FORMAT_ALAW), new ALawAuCodec());

    auCodecs.put(new Integer(FORMAT_G721), new G721AuCodec());
    auCodecs.put(new Integer(FORMAT_G723_3_BIT), new G72324AuCodec());
    auCodecs.put(new Integer(FORMAT_G723_5_BIT), new G72340AuCodec());
  }
  
  /**
   * Private constructor, since only the static members are used.
   */
  private AuCodecs() {
  }
  
  public static AuCodec getCodec(int formatId) {
    return (AuCodec)auCodecs.get(new Integer(formatId));
  }
}
