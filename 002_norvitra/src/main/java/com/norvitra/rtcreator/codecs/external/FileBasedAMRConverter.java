/*
 * Base for AMR encoders. run calls the subclass's executeEncoder, checks that the output temp file
 * exists, and reads it into the result bytes. prepareRingtone turns mono or poly ringtones into
 * PCM and lengthens any wave channel shorter than 23 samples.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.File;
import java.io.IOException;

public abstract class FileBasedAMRConverter extends FileBasedExternalConverter {
  
  protected void run() {
    executeEncoder();
    // Checked explicitly so that a missing output gives a message naming the file rather than a
    // read failure.
    if (!new File(filenameOut).exists()) {
      throw new RingtoneConvertException("Temporary file " + filenameOut + " not found");
    }
    try {
      bytes = IOUtils.getFileContents(new File(filenameOut));
    } catch (IOException e) {
      throw new RingtoneConvertException("Temporary AMR file couldn't be read", e);
    }
  }
  
  public abstract void executeEncoder();

  public Ringtone prepareRingtone(Ringtone ringtone) {
    if (ringtone instanceof MonoRingtone) {
      ringtone = RingtoneUtils.getPCMRingtone((MonoRingtone) ringtone);
    }
    if (ringtone instanceof PolyRingtone) {
      ringtone = RingtoneUtils.getPCMRingtone((PolyRingtone) ringtone);
    }
    // The casts here are unconditional, so an input that is neither mono, poly nor already PCM
    // fails with ClassCastException.
    for (int i = 0; i < ((PCMRingtone) ringtone).getWave().getChannels().length; i++) {
      WaveChannel channel = ((PCMRingtone) ringtone).getWave().getChannels()[i];
        // pad channels shorter than 23 samples with silence
        if (channel.getSamples().length < 23) {
          // For example, a 10-sample channel becomes 23 samples, with the last 13 left at Java's
          // default of zero. The sampling rate and bit depth are carried over unchanged.
          int[] samples = new int[23];
          System.arraycopy(channel.getSamples(), 0, samples, 0, channel.getSamples().length);
          channel = new WaveChannel(channel.getSamplingRate(), channel.getBitsPerSample(), samples);
          ((PCMRingtone) ringtone).getWave().setChannel(i, channel);
        }
      }
    return ringtone;
  }
  
}
