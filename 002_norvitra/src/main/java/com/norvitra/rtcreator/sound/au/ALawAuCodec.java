/*
 * Converts channels to and from A-law bytes for the AU codec framework, one byte per sample with
 * channels interleaved.
 */
package com.norvitra.rtcreator.sound.au;

import com.norvitra.rtcreator.math.ALawCodec;

import java.io.IOException;

public class ALawAuCodec extends AuCodec {
  protected void encode() throws IOException {
    ALawCodec aLawCodec;
    
    // Each channel is narrowed to 16-bit samples and encoded with its own ALawCodec; the bytes
    // replace the raw samples AuCodec.encode put in channelValues.
    for (int i = 0; i < channelValues.length; i++) {
      aLawCodec = new ALawCodec();
      
      byte[] alawBytes = aLawCodec.encode(
        tone.getChannel(i)
            .changeBitsPerSample(16)
            .getSamples()
      );
      
      channelValues[i] = new int[alawBytes.length];
      for (int b = 0; b < alawBytes.length; b++) {
        channelValues[i][b] = alawBytes[b];
      }
    }
    
    // At 8 bits only the low byte of each sign-extended value is written, so the encoded byte
    // comes back out unchanged.
    int bitsPerSample = 8;
    writeInterleavedChannels(dos, channelValues, bitsPerSample);
  }
  
  protected void decode() throws IOException {
    // Bytes are read signed and cast back to byte, undoing the sign extension, then each channel
    // is decoded to 16-bit PCM.
    int[][] samples = parseChannels(dis, channelCount, 8, true);
    for (int i = 0; i < channelCount; i++) {
      byte[] alawBytes = new byte[samples[i].length];
      for (int b = 0; b < alawBytes.length; b++) {
        alawBytes[b] = (byte)samples[i][b];
      }
      
      ALawCodec aLawCodec = new ALawCodec();
      int[] pcmSamples = aLawCodec.decode(alawBytes);
      wave.getChannel(i).setSamples(pcmSamples);
    }
    wave.setBitsPerSample(16);
  }
}
