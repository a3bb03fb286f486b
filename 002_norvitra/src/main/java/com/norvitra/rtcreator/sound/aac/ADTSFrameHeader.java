/*
 * Reads the fields of an ADTS frame header straight from a byte array at a given offset, each
 * getter pulling its bits from fixed byte positions relative to that offset. accept is the check
 * to run first, and it covers only bytes offset through offset+6. No getter checks bounds itself
 * and none keeps state, so they can be called in any order.
 */
package com.norvitra.rtcreator.sound.aac;

import com.norvitra.common.NumericUtils;

public class ADTSFrameHeader {
  /**
   * The first test needs offset+6 to be a valid index, so the seven header bytes exist before any
   * getter runs; the && chain stops there on a short array, which returns false instead of
   * throwing.
   */
  public static boolean accept(byte[] samples, int offset) {
    return offset + 6 < samples.length && getSync(samples, offset) == 0xFFF && getLayer(samples, offset) == 0 && getProfile(samples, offset) < 3;
  }

  /**
   * Builds the 12-bit sync word from all of the first byte and the high nibble of the second;
   * bytes FF F1 give 0xFF0 + 0xF = 0xFFF, the value accept requires.
   */
  public static int getSync(byte[] samples, int offset) {
    int sync = samples[offset] & 0xFF;
    sync <<= 4;
    sync += (samples[offset + 1] & 0xF0) >> 4;
    return sync;
  }

  public static int getID(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 1], 3, 1);
  }

  public static int getLayer(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 1], 2, 2);
  }

  public static int getProtectionAbsend(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 1], 0, 1);
  }

  public static int getProfile(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 2], 7, 2);
  }

  public static int getSamplingFrequencyIndex(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 2], 5, 4);
  }

  public static int getPrivateBit(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 2], 2, 1);
  }

  /**
   * Three bits that straddle a byte boundary: the lowest bit of byte 2 becomes the top bit and the
   * two-bit field NumericUtils.getNumber takes from byte 3 fills the rest, so a set low bit with a
   * zero field gives 4.
   */
  public static int getChannelConfiguration(byte[] samples, int offset) {
    int channelConfiguration = samples[offset + 2] & 0x01;
    channelConfiguration <<= 2;
    channelConfiguration += NumericUtils.getNumber(samples[offset + 3], 7, 2);
    return channelConfiguration;
  }

  public static int getOriginal(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 3], 5, 1);
  }

  public static int getHome(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 3], 4, 1);
  }

  public static int getCopyrightIdentificationBit(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 3], 3, 1);
  }

  public static int getCopyrightIdentificationStart(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 3], 2, 1);
  }

  /**
   * 13-bit length from the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5; with
   * parts 01, 0x00 and 0x20 the steps give 256, then 2048, then 2049.
   */
  public static int getAacFrameLength(byte[] samples, int offset) {
    int aacFrameLength = samples[offset + 3] & 0x03;
    aacFrameLength <<= 8;
    aacFrameLength += samples[offset + 4] & 0xFF;
    aacFrameLength <<= 3;
    aacFrameLength += (samples[offset + 5] & 0xE0) >> 5;
    return aacFrameLength;
  }

  /**
   * 11-bit value from the low 5 bits of byte 5 and the top 6 bits of byte 6; 0x1F and 0xFC give
   * 1984 + 63 = 2047.
   */
  public static int getAdtsBufferFullness(byte[] samples, int offset) {
    int adtsBufferFullness = samples[offset + 5] & 0x1F;
    adtsBufferFullness <<= 6;
    adtsBufferFullness += (samples[offset + 6] & 0xFC) >> 2;
    return adtsBufferFullness;
  }

  public static int getNoRawDataBlockInFrame(byte[] samples, int offset) {
    return NumericUtils.getNumber(samples[offset + 6], 1, 2);
  }

  /**
   * Reads bytes offset+7 and offset+8 as a big-endian 16-bit value, beyond the seven bytes accept
   * checks, so the caller has to know they exist.
   */
  public static int getCrcCheck(byte[] samples, int offset) {
    int crcCheck =  samples[offset + 7] & 0xFF;
    crcCheck <<= 8;
    crcCheck += samples[offset + 8] & 0xFF;
    return crcCheck;
  }
}
