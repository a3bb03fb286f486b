/*
 * Decodes interleaved signed 32-bit big-endian samples into each channel and marks the wave as
 * 32-bit; encoding comes from PcmAuCodec.
 */
package com.norvitra.rtcreator.sound.au;

import java.io.IOException;

public class Pcm32bitAuCodec extends PcmAuCodec {
  public void decode() throws IOException {
    int[][] samples = parseChannels(dis, channelCount, 32, true);
    for (int i = 0; i < channelCount; i++) {
      wave.getChannel(i).setSamples(samples[i]);
    }
    
    int bitsPerSample = 32;
    wave.setBitsPerSample(bitsPerSample);
  }
}
