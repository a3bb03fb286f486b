/*
 * Encodes by writing the tone's raw samples interleaved at the tone's own bit depth, with no
 * conversion.
 */
package com.norvitra.rtcreator.sound.au;

import java.io.IOException;

public abstract class PcmAuCodec extends AuCodec {
  protected void encode() throws IOException {
    int bitsPerSample = tone.getBitsPerSample();
    writeInterleavedChannels(dos, channelValues, bitsPerSample);
  }
}
