/*
 * Base for codecs that read and write AU sample data. The public final encode and decode store
 * their arguments in fields and then call the matching protected hook, which subclasses implement
 * by reading those fields and calling writeInterleavedChannels or parseChannels. All state lives
 * in fields overwritten on each call, so one instance serves one encode or decode at a time.
 */
package com.norvitra.rtcreator.sound.au;

import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AuCodec {
  /**
   * Set by encode to each channel's raw samples; subclasses may replace entries with coded values
   * before writing.
   */
  int[][] channelValues = null;
  PCMRingtone tone = null;
  DataOutputStream dos = null;
  DataInputStream dis = null;
  int channelCount = 0;
  int sampleRate = 0;
  /**
   * offset and totalSize come from the decode caller; their difference is the number of
   * sample-data bytes that parseChannels and the ADPCM decoders read.
   */
  int offset = 0;
  int totalSize = 0;
  
  Wave wave = null;
  
  public final void encode(PCMRingtone tone,
                           DataOutputStream dos
  ) throws IOException {
    this.channelValues = new int[tone.getChannelCount()][];
    for (int i = 0; i < channelValues.length; i++) {
      channelValues[i] = tone.getChannel(i).getSamples();
    }
    
    this.tone = tone;
    this.dos = dos;
    
    encode();
  }
  
  protected abstract void encode() throws IOException;
  
  /**
   * The frame count comes from channel 0, so every channel must be at least that long; each value
   * is written most significant byte first, bitsPerSample/8 bytes per sample.
   */
  protected void writeInterleavedChannels(DataOutputStream dos,
                                          int[][] channelValues,
                                          int bitsPerSample
  ) throws IOException {
    for (int sample = 0; sample < channelValues[0].length; sample++) {
      for (int i = 0; i < channelValues.length; i++) {
        int value = channelValues[i][sample];
        
        // For 24 bits b takes 16, 8 and 0, so 0x123456 is written as 12 34 56.
        for (int b = bitsPerSample - 8; b >= 0; b -= 8) {
          dos.writeByte((value >> b) & 0xFF);
        }
      }
    }
  }
  
  public final Wave decode(int channelCount,
                           int sampleRate,
                           int offset,
                           int totalSize,
                           DataInputStream dis
  ) throws IOException {
    
    this.dis = dis;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.offset = offset;
    this.totalSize = totalSize;
    
    // Every channel starts with the caller's sampling rate; decode() fills the samples and sets
    // the bit depth.
    Wave wave = new Wave(channelCount);
    for (int i = 0; i < channelCount; i++) {
      wave.setChannel(i, new WaveChannel());
      wave.getChannel(i).setSamplingRate(sampleRate);
    }
    this.wave = wave;
    
    decode();
    return wave;
  }
  
  protected abstract void decode() throws IOException;
  
  protected int[][] parseChannels(DataInputStream dis,
                                  int channelCount,
                                  int bitsPerSample,
                                  boolean signed
  ) throws IOException {
    // Whole frames that fit in the data, rounded down: totalSize 1024 and offset 24 with 2
    // channels of 16 bits give 8000/32 = 250 frames, and any trailing partial frame is left
    // unread.
    int samplesCount = ((totalSize - offset) * 8) / (channelCount * bitsPerSample);
    
    int[][] samples = new int[channelCount][samplesCount];
    
    for (int s = 0; s < samplesCount; s++) {
      for (int c = 0; c < channelCount; c++) {
        int sample;
        
        switch (bitsPerSample) {
          case 8:
            if (signed) {
              sample = dis.readByte();
            } else {
              // Unsigned 8-bit data is centred on zero by subtracting 128.
              sample = dis.readUnsignedByte() - 128;
            }
            break;
          case 16:
            sample = dis.readShort();
            break;
          case 24:
            // The first byte is read signed so the 24-bit result keeps its sign; the next two are
            // appended unsigned.
            sample = dis.readByte() << 8;
            sample |= dis.readUnsignedByte();
            sample <<= 8;
            sample |= dis.readUnsignedByte();
            break;
          case 32:
            sample = dis.readInt();
            break;
          default:
            throw new RingtoneParseException("Unsupported bit count");
        }
        
        samples[c][s] = sample;
      }
    }
    
    return samples;
  }
}
