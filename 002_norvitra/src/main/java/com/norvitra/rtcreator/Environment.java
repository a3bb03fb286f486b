package com.norvitra.rtcreator;

/**
 * Settings of the environment the library runs in, read from the system properties each time they're asked for.
 * The programs set them: the servlet from its init parameters, the desktop program from its configuration,
 * the command line with <code>-Drtc.xxx=value</code>.
 * <p/>
 * External codecs: <code>rtc.converter.&lt;codec&gt;.name</code> / <code>.path</code> (encoders) and
 * <code>rtc.parser.&lt;codec&gt;.name</code> / <code>.path</code> (decoders), where codec is amr, amrwb, mp3,
 * aac, qcp or cmx (encoder only); the name selects the program (e.g. "3GPP", "lame") and the path points to it.
 * An empty name means the codec is not configured.
 * <p/>
 * Other settings: <code>rtc.dls.bank.path</code> (DLS bank of the synthesiser, none by default),
 * <code>rtc.synthesis.frequency</code> (sample rate of the synthesis, 22050 Hz by default),
 * <code>rtc.plugins.path</code> (folder of the plugin jars, "plugins" by default),
 * <code>rtc.converter.output</code> (0: every output format, 1: the fixed set of five; 0 by default),
 * the flags <code>rtc.verbose</code>, <code>rtc.nokia.scale.always</code>,
 * <code>rtc.midi.incomplete.allowed</code> (false by default) and <code>rtc.parser.scale.persistent</code>
 * (true by default).
 */
public class Environment {

  private static final int DEFAULT_SYNTHESIS_FREQUENCY = 22050;
  private static final String DEFAULT_PLUGINS_PATH = "plugins";

  // External codecs ---------------------------------------------------------

  public static String[] getAMRConverterConfig() {
    return getCodecConfig("rtc.converter.amr");
  }

  public static String[] getAMRParserConfig() {
    return getCodecConfig("rtc.parser.amr");
  }

  public static String[] getAMRWBConverterConfig() {
    return getCodecConfig("rtc.converter.amrwb");
  }

  public static String[] getAMRWBParserConfig() {
    return getCodecConfig("rtc.parser.amrwb");
  }

  public static String[] getMP3ConverterConfig() {
    return getCodecConfig("rtc.converter.mp3");
  }

  public static String[] getMP3ParserConfig() {
    return getCodecConfig("rtc.parser.mp3");
  }

  public static String[] getAACConverterConfig() {
    return getCodecConfig("rtc.converter.aac");
  }

  public static String[] getAACParserConfig() {
    return getCodecConfig("rtc.parser.aac");
  }

  public static String[] getQCPConverterConfig() {
    return getCodecConfig("rtc.converter.qcp");
  }

  public static String[] getQCPParserConfig() {
    return getCodecConfig("rtc.parser.qcp");
  }

  public static String[] getCMXConverterConfig() {
    return getCodecConfig("rtc.converter.cmx");
  }

  /**
   * Returns {name, path} of the codec whose properties start with the given prefix; empty strings if not set
   */
  private static String[] getCodecConfig(String prefix) {
    return new String[]{
        System.getProperty(prefix + ".name", ""),
        System.getProperty(prefix + ".path", "")};
  }

  // Synthesis and plugins ---------------------------------------------------

  /**
   * Returns the path of the DLS bank used to synthesise notes, or <code>null</code> if none is set
   */
  public static String getDlsBankPath() {
    String path = System.getProperty("rtc.dls.bank.path");
    if (path == null || path.trim().length() == 0) return null;
    return path;
  }

  /**
   * Returns the sample rate (Hz) of the synthesis
   */
  public static int getSynthesisFrequency() {
    return getInt("rtc.synthesis.frequency", DEFAULT_SYNTHESIS_FREQUENCY);
  }

  /**
   * Returns the folder the plugin jars are loaded from
   */
  public static String getPluginsPath() {
    String path = System.getProperty("rtc.plugins.path");
    if (path == null || path.trim().length() == 0) return DEFAULT_PLUGINS_PATH;
    return path;
  }

  // Behaviour ---------------------------------------------------------------

  /**
   * Returns the set of formats the command-line and desktop converters write:
   * 0 - every output format, 1 - the fixed set of five operator formats
   */
  public static int getConverterOutput() {
    return getInt("rtc.converter.output", 0);
  }

  /**
   * Whether diagnostic messages are printed
   */
  public static boolean isVerbose() {
    return getBoolean("rtc.verbose");
  }

  /**
   * Whether the Nokia formats are always written with the explicit scale (SCALE-ALWAYS)
   */
  public static boolean isNokiaScaleAlways() {
    return getBoolean("rtc.nokia.scale.always");
  }

  /**
   * Whether an octave given in an iMelody stays for the following notes (the default, as the iMelody
   * converter writes an octave only where it changes); if set to false, each note without its own
   * octave is in the default one
   */
  public static boolean isPersistentParserScale() {
    return !"false".equalsIgnoreCase(System.getProperty("rtc.parser.scale.persistent", "").trim());
  }

  /**
   * Whether MIDI files with no tracks or with more than 16 tracks are read
   */
  public static boolean isIncompleteMidiAllowed() {
    return getBoolean("rtc.midi.incomplete.allowed");
  }

  private static boolean getBoolean(String name) {
    return "true".equalsIgnoreCase(System.getProperty(name, "").trim());
  }

  private static int getInt(String name, int defaultValue) {
    try {
      return Integer.parseInt(System.getProperty(name, "").trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
