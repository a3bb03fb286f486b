/*
 * Encodes or decodes one channel of 16-bit samples with a G726ADPCMCodec built with 4, writing or
 * reading the coded bytes directly without interleaving; only channel 0 is encoded.
 */
package com.norvitra.rtcreator.sound.au;

import com.norvitra.rtcreator.math.G726ADPCMCodec;

import java.io.IOException;

public class G721AuCodec extends AuCodec {
  protected void encode() throws IOException {
    G726ADPCMCodec g721Codec;

    g721Codec = new G726ADPCMCodec(4);

    byte[] alawBytes = g721Codec.encode(
            tone.getChannel(0)  //TODO обработать случай когда channels.length>1
                    .changeBitsPerSample(16) //если больше 16, использовать 16
                    .getSamples()
    );

    dos.write(alawBytes);
  }

  protected void decode() throws IOException {
    // Takes every byte between offset and totalSize in one read call and decodes it into channel
    // 0; no other channel receives samples.
    byte[] bytes = new byte[totalSize - offset];
    dis.read(bytes);

    G726ADPCMCodec g721Codec = new G726ADPCMCodec(4);
    int[] samples = g721Codec.decode(bytes);

    wave.getChannel(0)
            .setSamples(samples);
    wave.setBitsPerSample(16);
  }
}
