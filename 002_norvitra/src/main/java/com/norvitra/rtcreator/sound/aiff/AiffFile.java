package com.norvitra.rtcreator.sound.aiff;

import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.sound.iff.DataChunk;
import com.norvitra.rtcreator.sound.iff.FORMChunk;
import com.norvitra.rtcreator.sound.iff.FourCC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AiffFile {
  /**
   * Chunk identifiers built with FourCC.getFourCC; convertToIFF wraps them in FourCC objects for
   * the FORM type and each sub-chunk.
   */
  public static final long FOURCC_AIFF = FourCC.getFourCC((byte)'F', (byte)'F', (byte)'I', (byte)'A');
  public static final long FOURCC_COMMON = FourCC.getFourCC((byte)'M', (byte)'M', (byte)'O', (byte)'C');
  public static final long FOURCC_SOUND_DATA = FourCC.getFourCC((byte)'D', (byte)'N', (byte)'S', (byte)'S');
  public static final long FOURCC_NAME = FourCC.getFourCC((byte)'E', (byte)'M', (byte)'A', (byte)'N');
  public static final long FOURCC_AUTHOR = FourCC.getFourCC((byte)'H', (byte)'T', (byte)'U', (byte)'A');
  public static final long FOURCC_COPYRIGHT = FourCC.getFourCC((byte)' ', (byte)')', (byte)'c', (byte)'(');
  
  /**
   * Starts at one channel, so convertToRingtone allocates a single channel if setChannelCount is
   * never called.
   */
  int channelCount = 1;
  int sampleFramesCount = 0;
  int bitsPerSample = 0;
  int samplingRate = 0;
  String name = null;
  String author = null;
  String copyright = null;
  byte[] soundData = null;
  
  protected Map info = new HashMap();
  
  public void setChannelCount(int channelsCount) {
    this.channelCount = channelsCount;
  }
  
  public int getChannelCount() {
    return channelCount;
  }
  
  public void setSampleFramesCount(int sampleFramesCount) {
    this.sampleFramesCount = sampleFramesCount;
  }
  
  public int getSampleFramesCount() {
    return sampleFramesCount;
  }
  
  /**
   * Rounds the requested size up to 8, 16, 24 or 32, so readNextSample only meets those widths: 12
   * becomes 16, 0 or a negative value becomes 8, and anything over 24 becomes 32.
   */
  public void setBitsPerSample(int bitsPerSample) {
    if (bitsPerSample <= 8) {
      this.bitsPerSample = 8;
    } else if (bitsPerSample <= 16) {
      this.bitsPerSample = 16;
    } else if (bitsPerSample <= 24) {
      this.bitsPerSample = 24;
    } else {
      this.bitsPerSample = 32;
    }
  }
  
  public int getBitsPerSample() {
    return bitsPerSample;
  }
  
  public void setSamplingRate(int samplingRate) {
    this.samplingRate = samplingRate;
  }
  
  public int getSamplingRate() {
    return samplingRate;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
  
  public void setAuthor(String author) {
    this.author = author;
  }
  
  public String getAuthor() {
    return author;
  }
  
  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }
  
  public String getCopyright() {
    return copyright;
  }
  
  public void setSoundData(byte[] soundData) {
    this.soundData = soundData;
  }
  
  public final Ringtone convertToRingtone() throws
                                            RingtoneParseException {
    // One sample array per channel, each sized to the frame count and handed to its WaveChannel
    // before the loop below fills it.
    WaveChannel[] waveChannels = new WaveChannel[channelCount];
    int[][] samples = new int[channelCount][];
    for (int i = 0; i < samples.length; i++) {
      samples[i] = new int[sampleFramesCount];
      waveChannels[i] = new WaveChannel(samplingRate,
                                        bitsPerSample,
                                        samples[i]
      );
    }
    
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(soundData);
      DataInputStream dis = new DataInputStream(bais);
      
      // The sound data starts with two big-endian ints, an offset and a block size; the offset
      // bytes are skipped so reading begins at the first sample frame.
      int offset = dis.readInt();
      int blockSize = dis.readInt();
      
      dis.skip(offset);
      
      // Frames are interleaved, one sample per channel in channel order, so two channels fill
      // samples[0][0], samples[1][0], samples[0][1] and so on.
      for (int sample = 0; sample < sampleFramesCount; sample++) {
        for (int channel = 0; channel < samples.length; channel++) {
          int currentSample = readNextSample(dis);
          samples[channel][sample] = currentSample;
        }
      }
      
      bais.close();
      dis.close();
    } catch (IOException e) {
      // Any read failure, including running out of bytes before sampleFramesCount frames are read,
      // is rethrown as a RingtoneParseException carrying the I/O message.
      throw new RingtoneParseException(e.getMessage());
    }
    
    Wave wave = new Wave(waveChannels);
    PCMRingtone pcmRingtone = new PCMRingtone(wave);
    
    // Each text setter is called only when its field is non-null.
    if (name != null) {
      pcmRingtone.setSongName(name);
    }
    if (author != null) {
      pcmRingtone.setSongComposer(author);
    }
    if (copyright != null) {
      pcmRingtone.setCopyright(copyright);
    }
    
    return pcmRingtone;
  }

  /**
   * Reads one big-endian sample and sign-extends it to an int: width 8 reads one byte, other
   * widths up to 16 read two, 24 reads three and the rest read four. read returns -1 at end of
   * stream, so OR-ing the bytes goes negative if any is missing and an EOFException is thrown.
   */
  public int readNextSample(DataInputStream dis) throws IOException {
    if (bitsPerSample <= 16) {
      if (bitsPerSample == 8) {
        int ch1 = dis.read();
        if (ch1 < 0) throw new EOFException();
        // The byte cast sign-extends, so 0xFF reads as -1.
        return (byte) ch1;
      } else {
        int ch1 = dis.read();
        int ch2 = dis.read();
        if ((ch1 | ch2) < 0) throw new EOFException();
        return (short) ((ch1 << 8) + (ch2 << 0));
      }
    }
    
    if (bitsPerSample == 24) {
      int ch1 = dis.read();
      int ch2 = dis.read();
      int ch3 = dis.read();
      if ((ch1 | ch2 | ch3) < 0) throw new EOFException();
      // Packs the three bytes into the top of the int and shifts right arithmetically to
      // sign-extend; FF FF FE gives 0xFFFFFE00 >> 8 = -2.
      return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8)) >> 8;
    }
    
    int ch1 = dis.read();
    int ch2 = dis.read();
    int ch3 = dis.read();
    int ch4 = dis.read();
    if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
  }
  
  public Map getInfo() {
    return info;
  }
  
  public final FORMChunk convertToIFF() {
    // The FORM size starts at 0 and is recomputed by revalidateSize once every sub-chunk has been
    // added.
    FORMChunk formChunk = new FORMChunk(
      new FourCC(FourCC.FOURCC_FORM),
      0,
      new FourCC(FOURCC_AIFF));
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // The common chunk is written into a memory buffer first so its length is known when its
    // DataChunk is built; a write failure becomes a RingtoneConvertException.
    try {
      writeCommonChunk(dos);
    } catch (IOException e) {
      throw new RingtoneConvertException("Error creating COMMON format chunk");
    }
    
    byte[] data = baos.toByteArray();
    
    DataChunk common = new DataChunk(
      new FourCC(FOURCC_COMMON),
      data.length,
      data
    );
    formChunk.addSubChunk(common);
    
    DataChunk soundData = new DataChunk(
      new FourCC(FOURCC_SOUND_DATA),
      this.soundData.length,
      this.soundData
    );
    formChunk.addSubChunk(soundData);

    // Text chunks use String.getBytes with the platform default charset and follow the common and
    // sound-data chunks, each added only when its field is non-null.
    if (author != null) {
      DataChunk authorChunk = new DataChunk(
        new FourCC(FOURCC_AUTHOR),
        author.getBytes().length,
        author.getBytes()
      );
      formChunk.addSubChunk(authorChunk);
    }
    
    if (copyright != null) {
      DataChunk copyrightChunk = new DataChunk(
        new FourCC(FOURCC_COPYRIGHT),
        copyright.getBytes().length,
        copyright.getBytes()
      );
      formChunk.addSubChunk(copyrightChunk);
    }
    
    if (name != null) {
      DataChunk nameChunk = new DataChunk(
        new FourCC(FOURCC_NAME),
        name.getBytes().length,
        name.getBytes()
      );
      formChunk.addSubChunk(nameChunk);
    }
    
    formChunk.revalidateSize();
    return formChunk;
  }
  
  /**
   * Writes the common chunk body: channel count and sample size as 16-bit values, frame count as a
   * 32-bit value, then the sampling rate as an 80-bit extended float split into a 16-bit exponent
   * and a 64-bit mantissa.
   */
  void writeCommonChunk(DataOutputStream dos)
    throws IOException {
    
    dos.writeShort((short)channelCount);
    dos.writeInt(sampleFramesCount);
    dos.writeShort(bitsPerSample);
    
    // write sample rate as extended 80-bit IEEE float
    int samplingRateBits = samplingRate;
    // Counting the shifts of rate>>1 until it reaches zero gives floor(log2(rate)) - 1; for 44100
    // (0xAC44, highest bit 15) the count is 14, so the written exponent is 0x400E.
    int significanceBits = samplingRate >> 1;
    
    int exponent = 0;
    for (int i = 0; i < 32; i++) {
      significanceBits >>= 1;
      if (significanceBits == 0) break;
      exponent++;
    }
    
    dos.writeShort(0x4000 + exponent); // biased by 16383: 0x3FFF + (exponent + 1)
    
    // Shifts the rate left until its top bit is set, giving the upper 32 mantissa bits; 0xAC44
    // becomes 0xAC440000 after 16 shifts, and the lower 32 bits are written as zero.
    int testBit = 0x80000000;
    int significance = samplingRateBits;
    int i = 32;
    while (i > 0 && (significance & testBit) == 0) {
      significance <<= 1;
      i--;
    }
    dos.writeInt(significance);
    dos.writeInt(0);
  }
}
