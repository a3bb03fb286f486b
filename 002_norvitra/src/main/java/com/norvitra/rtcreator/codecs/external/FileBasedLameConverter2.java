/*
 * Encodes the WAVE temp file to MP3 with lame, built as an argument array: -h, an optional channel
 * mode, a constant or average bitrate, optional resampling, then the input and output names. It
 * reopens the WAVE file to read its sampling rate. When that rate is not in SUPPORTED_RATES, the
 * resample option is replaced with a supported rate found by findBestSupportedSampleRate and given
 * in kHz.
 */
package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.IOException;

public class FileBasedLameConverter2 extends FileBasedPCMConverter {
  /**
   * Values for channelCount: 1 adds -m m, 2 adds -m s, and 0 or any other value adds no -m option.
   */
  public static final int CHANNELS_DEFAULT = 0;

  public static final int CHANNELS_MONO = 1;

  public static final int CHANNELS_STEREO = 2;

  /**
   * Values for bitRateType: BITRATE_AVERAGE selects --abr, and any other value, including
   * BITRATE_CONSTANT, selects -b.
   */
  public static final int BITRATE_CONSTANT = 0;

  public static final int BITRATE_AVERAGE = 1;

  private String path;

  private String bitRate;

  private int bitRateType;

  private int channelCount;

  /**
   * A value of -1 adds no resample option; any other value is passed as given unless the source
   * rate is unsupported.
   */
  private int sampleRate;

  private static final int[] SUPPORTED_RATES = { 8000, 11025, 12000, 16000, 24000, 22050, 32000,
      44100, 48000 };

  public FileBasedLameConverter2(String path, String bitRate, int bitRateType, int channelCount,
      int sampleRate) {
    this.path = path;
    this.bitRate = bitRate;
    this.bitRateType = bitRateType;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
  }

  public void executeEncoder() {
    String q = "\"";

    int OsFlag = 0;
    String os = System.getProperty("os.name").toLowerCase();

    if (os.indexOf("windows") != -1) {
      OsFlag = 1;
    }

    String[] monoCMD = {};
    if (channelCount == 1) {
      monoCMD = new String[] { "-m", "m" }; // Force Mono Sound.
    } else if (channelCount == 2) {
      monoCMD = new String[] { "-m", "s" }; // Force stereo sound
    }

    String[] resampleCMD = {};
    if (sampleRate != -1) {
      resampleCMD = new String[] { "--resample", String.valueOf(sampleRate) };
    }

    PCMRingtone ringtone;
    try {
      ringtone = (PCMRingtone) Ringtone.openRingtone("WAVE", filenameIn);
    } catch (IOException e) {
      throw new RingtoneParseException("Can't read intermediate wave file", e);
    }

    int fs = ringtone.getSamplingRate();
    // An unsupported source rate overrides any configured sampleRate value.
    if (!isSampleRateSupported(fs)) {
      // resample to a rate lame supports
      resampleCMD = new String[] { "--resample",
          String.valueOf(getRateString(findBestSupportedSampleRate(fs))) };
    }

    String[] normalCMD = { "-h" };

    String[] bitrateCMD = (bitRateType == BITRATE_AVERAGE) ? new String[] { "--abr", bitRate }
        : new String[] { "-b", bitRate };
    String[] portocolCMD = { path };
    String[] fileCMD = { filenameIn, filenameOut };
    // The groups are flattened in this order, so the file names always come last and empty groups
    // add nothing.
    String[] portocolCMD2 = getSingleArray(new Object[] { portocolCMD, normalCMD, monoCMD,
        bitrateCMD, resampleCMD, fileCMD });

    try {
      ExternalProcess.execute(portocolCMD2);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RingtoneParseException("Lame invocation error occured", e);
    }
  }

  /**
   * Works in two passes: the first sums lengths to size the result, and the second copies elements
   * in order. Every entry must be a String[], or the cast throws ClassCastException.
   */
  private String[] getSingleArray(Object[] objects) {
    int count = 0;
    for (int i = 0; i < objects.length; i++) {
      String[] array = (String[]) objects[i];
      count += array.length;
    }
    String[] returnArray = new String[count];
    int k = 0;
    for (int i = 0; i < objects.length; i++) {
      String[] array = (String[]) objects[i];
      for (int j = 0; j < array.length; j++) {
        returnArray[k++] = array[j];
      }
    }
    return returnArray;
  }

  private String underscore(String s, boolean OS) {
    return OS ? s.replace(' ', '_') : s;
  }

  private boolean isSampleRateSupported(int sampleRate) {
    for (int i = 0; i < SUPPORTED_RATES.length; i++) {
      if (sampleRate == SUPPORTED_RATES[i]) {
        return true;
      }
    }

    return false;
  }

  /**
   * Keeps the last index i where requestedRate is at least SUPPORTED_RATES[i] and below the next
   * entry, or i is the last index. The list is not ascending, so 24500 matches only 22050, while
   * 20000 gives 16000 and 50000 gives 48000. A rate under 8000 matches nothing and falls back to
   * 8000.
   */
  private int findBestSupportedSampleRate(int requestedRate) {
    int supportedRate = SUPPORTED_RATES[0];

    for (int i = 0; i < SUPPORTED_RATES.length; i++) {
      if (requestedRate >= SUPPORTED_RATES[i]
          && ((i + 1 >= SUPPORTED_RATES.length) || requestedRate < SUPPORTED_RATES[i + 1])) {

        supportedRate = SUPPORTED_RATES[i];
      }
    }

    return supportedRate;
  }

  /**
   * Converts Hz to kHz text: 16000 gives "16" and 22050 gives "22.05".
   */
  private String getRateString(int sampleRate) {
    if (sampleRate % 1000 == 0)
      return String.valueOf(sampleRate / 1000);
    else
      return String.valueOf(sampleRate / 1000.);
  }

}
