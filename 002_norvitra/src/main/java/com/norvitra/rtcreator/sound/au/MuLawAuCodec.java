/*
 * Converts channels to and from mu-law bytes for the AU codec framework, one byte per sample with
 * channels interleaved.
 */
package com.norvitra.rtcreator.sound.au;

import com.norvitra.rtcreator.math.MuLawCodec;

import java.io.IOException;

public class MuLawAuCodec extends AuCodec {
  protected void encode() throws IOException {
    MuLawCodec muLawCodec;

    // A fresh MuLawCodec encodes each channel after narrowing it to 16 bits, and the coded bytes
    // replace that channel's raw samples in channelValues.
    for (int i = 0; i < channelValues.length; i++) {
      muLawCodec = new MuLawCodec();

      byte[] mulawBytes = muLawCodec.encode(
        tone.getChannel(i)
            .changeBitsPerSample(16)  //если больше 16, использовать 16
            .getSamples()
      );
      
      channelValues[i] = new int[mulawBytes.length];
      for (int b = 0; b < mulawBytes.length; b++) {
        channelValues[i][b] = mulawBytes[b];
      }
    }
    
    // Writing at 8 bits keeps only the low byte of each sign-extended value, which is the original
    // coded byte.
    int bitsPerSample = 8;
    writeInterleavedChannels(dos, channelValues, bitsPerSample);
  }

  protected void decode() throws IOException {
    // Signed reads cast back to byte recover the coded bytes exactly before each channel is
    // decoded to 16-bit PCM.
    int[][] samples = parseChannels(dis, channelCount, 8, true);
    for (int i = 0; i < channelCount; i++) {
      byte[] mulawBytes = new byte[samples[i].length];
      for (int b = 0; b < mulawBytes.length; b++) {
        mulawBytes[b] = (byte)samples[i][b];
      }
      
      MuLawCodec muLawCodec = new MuLawCodec();
      int[] pcmSamples = muLawCodec.decode(mulawBytes);
      wave.getChannel(i)
           .setSamples(pcmSamples);
    }
    wave.setBitsPerSample(16);
  }
}
