/*
 * Decodes interleaved 8-bit samples, read as signed bytes rather than offset by 128, into each
 * channel and marks the wave as 8-bit.
 */
package com.norvitra.rtcreator.sound.au;

import java.io.IOException;

public class Pcm8bitAuCodec extends PcmAuCodec {
  public void decode() throws IOException {
    int[][] samples = parseChannels(dis, channelCount, 8, true);
    for (int i = 0; i < channelCount; i++) {
      wave.getChannel(i).setSamples(samples[i]);
    }
    
    int bitsPerSample = 8;
    wave.setBitsPerSample(bitsPerSample);
  }
}
