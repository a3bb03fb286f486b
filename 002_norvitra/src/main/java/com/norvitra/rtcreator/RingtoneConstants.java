/*
 * Holds the shared vocabulary of ringtone conversion: format names, option tokens, note, duration,
 * tempo and volume codes, binary header values, and a few helpers. Format and option strings
 * combine by concatenation. Options start with a space, so FORMAT_MIDI + OPTION_1 gives "MIDI 1",
 * and getFormatBase recovers "MIDI" from the first space-separated token. The *_OPTIONS arrays
 * hold the same tokens with the leading space trimmed, and getFrequencyValue maps trimmed
 * frequency tokens back to numbers. Class initialization runs initializePlugins through the static
 * block, which passes a fixed list of plugin class names to PluginManager and then loads plugins
 * from Environment.getPluginsPath().
 */
package com.norvitra.rtcreator;

import com.norvitra.common.plugin.PluginManager;

import java.util.StringTokenizer;

/**
 * Ringtone converting constants.
 *
 */
public class RingtoneConstants {

	// Constants -------------------------------------------------------------

	// Formats
	public static final String FORMAT_UNKNOWN = "UNKNOWN";
	/**
	 * Base format names are uppercase tokens without spaces, so getFormatBase returns them
	 * unchanged; FORMAT_AMRWB keeps its hyphen, because only spaces separate tokens.
	 */
	public static final String FORMAT_RTTTL = "RTTTL";
	public static final String FORMAT_MIDI = "MIDI";
	public static final String FORMAT_IMELODY = "IMELODY";
	public static final String FORMAT_EMELODY = "EMELODY";
	public static final String FORMAT_KYOCERA = "KYOCERA";
	public static final String FORMAT_NOKIA = "NOKIA";
	public static final String FORMAT_NOKIATXT = "NOKIATXT";
	public static final String FORMAT_COMPOSER = "COMPOSER";
	public static final String FORMAT_MOTOROLA = "MOTOROLA";
	public static final String FORMAT_SMAF = "SMAF";
	public static final String FORMAT_SAGEM = "SAGEM";
	public static final String FORMAT_RMID = "RMID";
	public static final String FORMAT_WAVE = "WAVE";
	public static final String FORMAT_MP3 = "MP3";
	public static final String FORMAT_AMR = "AMR";
	public static final String FORMAT_AMRWB = "AMR-WB";
	public static final String FORMAT_AU = "AU";
	public static final String FORMAT_FLASH = "FLASH";
	public static final String FORMAT_EMS = "EMS";
	public static final String FORMAT_CMX = "CMX";
	public static final String FORMAT_AIFF = "AIFF";
    public static final String FORMAT_QCP = "QCP";
    public static final String FORMAT_MFI = "MFI";
    public static final String FORMAT_AAC = "AAC";
    public static final String FORMAT_MSEQ = "MSEQ";

	/**
	 * These aliases hold the same strings as FORMAT_EMELODY and FORMAT_MOTOROLA, so equals cannot
	 * tell an alias from its target.
	 */
	public static final String FORMAT_ERICSSON = FORMAT_EMELODY;
	public static final String FORMAT_MOTOROLA_BINARY = FORMAT_MOTOROLA;

	/**
	 * Each variant is its base plus a space and a suffix, the same text as the matching OPTION_*
	 * constant. For example, FORMAT_SMAF + OPTION_MA3 gives "SMAF MA3", equal to FORMAT_SMAF_MA3,
	 * and getFormatBase("SMAF MA3") returns "SMAF".
	 */
	public static final String FORMAT_MIDI_0 = FORMAT_MIDI + " 0";
	public static final String FORMAT_MIDI_1 = FORMAT_MIDI + " 1";
	public static final String FORMAT_SPMIDI = FORMAT_MIDI + " SP";
	public static final String FORMAT_IMELODY_10 = FORMAT_IMELODY + " 10";
	public static final String FORMAT_SMAF_MA1 = FORMAT_SMAF + " MA1";
	public static final String FORMAT_SMAF_MA2 = FORMAT_SMAF + " MA2";
	public static final String FORMAT_SMAF_MA3 = FORMAT_SMAF + " MA3";
	public static final String FORMAT_SMAF_PHRASE = FORMAT_SMAF + " PHRASE";
	public static final String FORMAT_SAGEM_10 = FORMAT_SAGEM + " 10";
	public static final String FORMAT_SAGEM_21 = FORMAT_SAGEM + " 21";
	public static final String FORMAT_WAVE_IMA_ADPCM = FORMAT_WAVE + " IMA-ADPCM";
	public static final String FORMAT_EMELODY_EXTENDED = FORMAT_EMELODY + " EXTENDED";

	/**
	 * Apart from OPTION_BLANK, every option begins with exactly one space, so several can be
	 * appended in a row to a format string. For example, FORMAT_WAVE + OPTION_MONO + OPTION_8_BITS
	 * gives "WAVE MONO 8-BITS", which tokenizes on spaces into three parts.
	 */
	public static final String OPTION_0 = " 0";
	public static final String OPTION_1 = " 1";
	public static final String OPTION_2 = " 2";
	public static final String OPTION_SP = " SP";
	public static final String OPTION_RIFF = " RIFF";
	public static final String OPTION_10 = " 10";
	public static final String OPTION_12 = " 12";
	public static final String OPTION_MA1 = " MA1";
	public static final String OPTION_MA2 = " MA2";
	public static final String OPTION_MA3 = " MA3";
	public static final String OPTION_PHRASE = " PHRASE";
	public static final String OPTION_FIND_CYCLES = " FIND-CYCLES";
	public static final String OPTION_VERBOSE = " VERBOSE";
	public static final String OPTION_SCALE_ALWAYS = " SCALE-ALWAYS";
	public static final String OPTION_COMPACT = " COMPACT";
	public static final String OPTION_FORBID_SAVE = " FORBID-SAVE";
	public static final String OPTION_FORBID_TRANSMISSION = " FORBID-TRANSMISSION";
	public static final String OPTION_FORBID_EDIT = " FORBID-EDIT";
	public static final String OPTION_FORBID_SPECIAL_NOTES = " FORBID-SPECIAL-NOTES";
	public static final String OPTION_NO_CRASH_CYMBAL = " NO-CRASH-CYMBAL";
	public static final String OPTION_21 = " 21";
	public static final String OPTION_NO_LIMIT = " NO-LIMIT";
	public static final String OPTION_NO_CRLF = " NO-CRLF";
	public static final String OPTION_DETAILED_HEADERS = " DETAILED-HEADERS";
	public static final String OPTION_NORMALIZE_VIBRA = " NORMALIZE-VIBRA";
	public static final String OPTION_INSERT_UDH = " INSERT-UDH";
	public static final String OPTION_CONSTANT_VOLUME = " CONSTANT-VOLUME";
	public static final String OPTION_NO_HEADERS = " NO-HEADERS";
	public static final String OPTION_NO_SPECIALS = " NO-SPECIALS";
	public static final String OPTION_EXTENDED = " EXTENDED";
	public static final String OPTION_BLANK = "";
	public static final String OPTION_EVENT_SOUND = " EVENT-SOUND";
	public static final String OPTION_STREAMING_SOUND = " STREAMING-SOUND";
	/**
	 * SKIN-PATH=, NUMBER-OF-MESSAGES= and LOOP-COUNT= end in '=' and carry no value of their own.
	 * Any value has to follow the '=' directly, with no separating space.
	 */
	public static final String OPTION_SKIN_PATH = " SKIN-PATH=";
	public static final String OPTION_PLAY_ON_LOAD = " PLAY-ON-LOAD";
	public static final String OPTION_AVERAGE_BITRATE = " ABR";
	public static final String OPTION_CONSTANT_BITRATE = " CBR";
	public static final String OPTION_ID3V1_TAG = " ID3V1-TAG";
	public static final String OPTION_ID3V2_TAG = " ID3V2-TAG";
	public static final String OPTION_HEX = " HEX";
	public static final String OPTION_INSERT_VIBRATION = " INSERT-VIBRATION";
	public static final String OPTION_NUMBER_OF_MESSAGES = " NUMBER-OF-MESSAGES=";
	public static final String OPTION_LOOP_COUNT = " LOOP-COUNT=";
	public static final String OPTION_FLOATING_SCALE = " FLOATING-SCALE";
	public static final String OPTION_INSERT_LIGHT = " INSERT-LIGHT";
	public static final String OPTION_SCALE_STARTS_WITH_C_NOTE = " SCALE-STARTS-WITH-C-NOTE";
	public static final String OPTION_NO_BEAT = " NO-BEAT";
	public static final String OPTION_START_WITH_TEXT = " START-WITH-TEXT";
	public static final String OPTION_DISALLOW_INSTRUMENT_CHANGES = " DISALLOW-INSTRUMENT-CHANGES";
	public static final String OPTION_CROPPING = " CROPPING";
	public static final String OPTION_QCELP_13K = " QCELP-13K";
	public static final String OPTION_COPYRIGHTED = " COPYRIGHTED";
	public static final String OPTION_NO_COPYRIGHT = " NO-COPYRIGHT";
	public static final String OPTION_DOWNLOADED_FROM_NET = " DOWNLOADED-FROM-NET";
	public static final String OPTION_MOBILE_ORIGINATED = " MOBILE-ORIGINATED";
	public static final String OPTION_FROM_DESKTOP = " FROM-DESKTOP";
	public static final String OPTION_8_BITS = " 8-BITS";
	public static final String OPTION_16_BITS = " 16-BITS";
	public static final String OPTION_32_BITS = " 32-BITS";
	public static final String OPTION_MONO = " MONO";
	public static final String OPTION_STEREO = " STEREO";
	public static final String OPTION_LEFT_CHANNEL = " LEFT-CHANNEL";
	public static final String OPTION_RIGHT_CHANNEL = " RIGHT-CHANNEL";
	public static final String OPTION_MIX_CHANNELS = " MIX-CHANNELS";
    /**
     * Each frequency option spells its rate in hertz inside the token; getFrequencyValue is the
     * reverse mapping.
     */
    public static final String OPTION_FREQUENCY_4000 = " FREQUENCY-4000";
    public static final String OPTION_FREQUENCY_8000 = " FREQUENCY-8000";
    public static final String OPTION_FREQUENCY_11025 = " FREQUENCY-11025";
    public static final String OPTION_FREQUENCY_16000 = " FREQUENCY-16000";
    public static final String OPTION_FREQUENCY_22050 = " FREQUENCY-22050";
    public static final String OPTION_FREQUENCY_44100 = " FREQUENCY-44100";
    public static final String OPTION_FREQUENCY_48000 = " FREQUENCY-48000";

    /**
     * Holds the seven frequency tokens without their leading space, in ascending order, from
     * "FREQUENCY-4000" to "FREQUENCY-48000". These are the forms getFrequencyValue accepts.
     */
    public static final String[] FREQUENCY_OPTIONS = new String[] {
        OPTION_FREQUENCY_4000.trim(), OPTION_FREQUENCY_8000.trim(),
        OPTION_FREQUENCY_11025.trim(), OPTION_FREQUENCY_16000.trim(),
        OPTION_FREQUENCY_22050.trim(), OPTION_FREQUENCY_44100.trim(),
        OPTION_FREQUENCY_48000.trim() };

    /**
     * Compares the argument with each trimmed frequency option in turn and returns the rate for
     * the first exact, case-sensitive match. For example, "FREQUENCY-22050" gives 22050, while "
     * FREQUENCY-22050" with its leading space, or any unknown text, gives -1. A null argument
     * throws NullPointerException, because equals is called on it.
     */
    public static int getFrequencyValue(String option) {
        if (option.equals(OPTION_FREQUENCY_4000.trim())) return 4000;
        if (option.equals(OPTION_FREQUENCY_8000.trim())) return 8000;
        if (option.equals(OPTION_FREQUENCY_11025.trim())) return 11025;
        if (option.equals(OPTION_FREQUENCY_16000.trim())) return 16000;
        if (option.equals(OPTION_FREQUENCY_22050.trim())) return 22050;
        if (option.equals(OPTION_FREQUENCY_44100.trim())) return 44100;
        if (option.equals(OPTION_FREQUENCY_48000.trim())) return 48000;
        return -1;
    }

	public static final String OPTION_IMA_ADPCM = " IMA-ADPCM";
	public static final String OPTION_MP3 = " MP3";
	public static final String OPTION_ULAW = " ULAW";
	/**
	 * Holds the same text as OPTION_ULAW, so the two names are interchangeable in any string
	 * comparison.
	 */
	public static final String OPTION_MULAW = " ULAW";
	public static final String OPTION_ALAW = " ALAW";
	public static final String OPTION_G726 = " G726";
	
	// MP3 encoder bitrate options
	public static final String OPTION_128_KBITS = " 128";
	public static final String OPTION_112_KBITS = " 112";
	public static final String OPTION_64_KBITS = " 64";
	public static final String OPTION_32_KBITS = " 32";
	public static final String OPTION_16_KBITS = " 16";
	public static final String OPTION_8_KBITS = " 8";
	public static final String OPTION_160_KBITS = " 160";
	public static final String OPTION_80_KBITS = " 80";
	public static final String OPTION_56_KBITS = " 56";
	public static final String OPTION_48_KBITS = " 48";
	public static final String OPTION_24_KBITS = " 24";
	public static final String OPTION_20_KBITS = " 20";
	public static final String OPTION_40_KBITS = " 40";
	public static final String OPTION_96_KBITS = " 96";
	public static final String OPTION_144_KBITS = " 144";
	/**
	 * Trimmed, this option is "-1", the one non-positive entry among the bitrate tokens.
	 */
	public static final String OPTION_BITRATE_AUTO = " -1";

	/**
	 * Lists the bitrates ascending from "8" to "160", with the "-1" entry for automatic bitrate
	 * last rather than first.
	 */
	public static final String[] MP3_OPTIONS = new String[] {
		OPTION_8_KBITS.trim(), OPTION_16_KBITS.trim(), OPTION_24_KBITS.trim(),
		OPTION_32_KBITS.trim(), OPTION_40_KBITS.trim(), OPTION_48_KBITS.trim(),
		OPTION_56_KBITS.trim(), OPTION_64_KBITS.trim(), OPTION_80_KBITS.trim(),
		OPTION_96_KBITS.trim(), OPTION_112_KBITS.trim(), OPTION_128_KBITS.trim(),
		OPTION_144_KBITS.trim(), OPTION_160_KBITS.trim(), OPTION_BITRATE_AUTO.trim() };

	// G726 options
	public static final String OPTION_G726_40_KBITS = OPTION_G726 + " 40";
	/**
	 * Each G726 option holds two tokens, e.g. OPTION_G726_32_KBITS is " G726 32", so appending one
	 * adds both the codec word and its rate.
	 */
	public static final String OPTION_G726_32_KBITS = OPTION_G726 + " 32";
	public static final String OPTION_G726_24_KBITS = OPTION_G726 + " 24";
	public static final String OPTION_G726_16_KBITS = OPTION_G726 + " 16";
	
	// AMR encoder bitrate options
	public static final String OPTION_MR_59 = " MR59";
	public static final String OPTION_MR_67 = " MR67";
	public static final String OPTION_MR_74 = " MR74";
	public static final String OPTION_MR_102 = " MR102";
	public static final String OPTION_MR_122 = " MR122";
	public static final String OPTION_MR_475 = " MR475";
	public static final String OPTION_MR_515 = " MR515";
	public static final String OPTION_MR_795 = " MR795";

	/**
	 * Holds the AMR bitrate tokens trimmed, e.g. "MR475", in the order written here rather than
	 * their declaration order.
	 */
	public static final String[] AMR_OPTIONS = new String[] {
		OPTION_MR_475.trim(), OPTION_MR_515.trim(), OPTION_MR_59.trim(),
		OPTION_MR_67.trim(), OPTION_MR_74.trim(), OPTION_MR_795.trim(),
		OPTION_MR_102.trim(), OPTION_MR_122.trim() };

	// AMR-WB encoder bitrate options
	public static final String OPTION_WB_MR_66 = " WB_MR66";
	/**
	 * AMR-WB tokens carry a "WB_" prefix with an underscore, so none of them equals an AMR token
	 * such as "MR59".
	 */
	public static final String OPTION_WB_MR_885 = " WB_MR885";
	public static final String OPTION_WB_MR_1265 = " WB_MR1265";
	public static final String OPTION_WB_MR_1425 = " WB_MR1425";
	public static final String OPTION_WB_MR_1585 = " WB_MR1585";
	public static final String OPTION_WB_MR_1825 = " WB_MR1825";
	public static final String OPTION_WB_MR_1985 = " WB_MR1985";
	public static final String OPTION_WB_MR_2305 = " WB_MR2305";
	public static final String OPTION_WB_MR_2385 = " WB_MR2385";
	
	public static final String[] AMR_WB_OPTIONS = new String[] {
		OPTION_WB_MR_66.trim(), OPTION_WB_MR_885.trim(), OPTION_WB_MR_1265.trim(),
		OPTION_WB_MR_1425.trim(), OPTION_WB_MR_1585.trim(), OPTION_WB_MR_1825.trim(),
		OPTION_WB_MR_1985.trim(), OPTION_WB_MR_2305.trim(), OPTION_WB_MR_2385.trim() };

	// CMX options
	public static final String OPTION_CMX_CMX1X = " CMX1X";
	public static final String OPTION_CMX_CMX2X = " CMX2X";
	public static final String OPTION_CMX_CMX30 = " CMX30";
	public static final String OPTION_CMX_CMX31 = " CMX31";
	public static final String OPTION_CMX_CMX40 = " CMX40";
	public static final String OPTION_CMX_CMX41 = " CMX41";
	public static final String OPTION_CMX_CMX43 = " CMX43";

	/**
	 * Holds the seven CMX version tokens, trimmed, in declaration order from "CMX1X" to "CMX43".
	 */
	public static final String[] CMX_OPTIONS = new String[] {
		OPTION_CMX_CMX1X.trim(), OPTION_CMX_CMX2X.trim(), OPTION_CMX_CMX30.trim(),
		OPTION_CMX_CMX31.trim(), OPTION_CMX_CMX40.trim(), OPTION_CMX_CMX41.trim(),
		OPTION_CMX_CMX43.trim() };

	// QCP rates
	public static final String OPTION_QCP_VFR = " VFR";
	public static final String OPTION_QCP_VHR = " VHR";
	public static final String OPTION_QCP_FFR = " FFR";
	public static final String OPTION_QCP_FHR = " FHR";

	/**
	 * Holds the four QCP rate tokens trimmed: "VFR", "VHR", "FFR", "FHR".
	 */
	public static final String[] QCP_OPTIONS = new String[] {
		OPTION_QCP_VFR.trim(), OPTION_QCP_VHR.trim(), OPTION_QCP_FFR.trim(), OPTION_QCP_FHR.trim() };

	// MFI versions
	public static final String OPTION_MFI_MFI20 = " MFI20";
	public static final String OPTION_MFI_MFI3X = " MFI3X";

	/**
	 * Holds the two MFI version tokens trimmed: "MFI20" and "MFI3X".
	 */
	public static final String[] MFI_OPTIONS = new String[] {
		OPTION_MFI_MFI20.trim(), OPTION_MFI_MFI3X.trim() };

	// AAC options share the MP3 bitrates
	public static final String[] AAC_OPTIONS = MP3_OPTIONS;
	/**
	 * This option uses an underscore where most options use hyphens; text matching has to use it
	 * exactly.
	 */
	public static final String OPTION_MPEG4_CONTAINER = " MPEG4_CONTAINER";

	// Values

	// Note pitches
	public static final int NOTE_PAUSE = 0;
	/**
	 * Pitch codes run 0 for a pause, then 1 to 12 in steps of one from NOTE_C to NOTE_B.
	 */
	public static final int NOTE_C = 1;
	public static final int NOTE_CIS = 2;
	public static final int NOTE_D = 3;
	public static final int NOTE_DIS = 4;
	public static final int NOTE_E = 5;
	public static final int NOTE_F = 6;
	public static final int NOTE_FIS = 7;
	public static final int NOTE_G = 8;
	public static final int NOTE_GIS = 9;
	public static final int NOTE_A = 10;
	public static final int NOTE_AIS = 11;
	public static final int NOTE_B = 12;

	/**
	 * Device markers start at 100, well clear of the 0–12 pitch range, and come in off/on pairs:
	 * even values switch off, odd values switch on, e.g. NOTE_LED_ON is 103.
	 */
	public static final int NOTE_VIBE_OFF = 100;
	public static final int NOTE_VIBE_ON = 101;
	public static final int NOTE_LED_OFF = 102;
	public static final int NOTE_LED_ON = 103;
	public static final int NOTE_BACK_OFF = 104;
	public static final int NOTE_BACK_ON = 105;

    /**
     * Duration codes run 0 to 5 and double as indices into DURATIONS, MIDI_DURATIONS and the
     * DURATIONS_* flag arrays, which all keep the same six-entry order.
     */
    public static final byte DURATION_FULL = 0;
    public static final byte DURATION_1_2 = 1;
    public static final byte DURATION_1_4 = 2;
    public static final byte DURATION_1_8 = 3;
    public static final byte DURATION_1_16 = 4;
    public static final byte DURATION_1_32 = 5;

    public static final byte DURATIONS[] = new byte[] {
        DURATION_FULL, DURATION_1_2, DURATION_1_4,
        DURATION_1_8, DURATION_1_16, DURATION_1_32 };
    
	/**
	 * Each entry is half the one before. Integer values make 125 halve to 62, not 62.5. For
	 * example, DURATION_1_8 (3) indexes 250.
	 */
	public static final int MIDI_DURATIONS[] = new int[] {
		2000, 1000, 500, 250, 125, 62 };

    /**
     * All six duration codes are allowed.
     */
    public static final boolean DURATIONS_ALL[] = new boolean[] {
        true, true, true, true, true, true };

    /**
     * Positions 4 and 5 are false, so DURATION_1_16 and DURATION_1_32 are not allowed under this
     * mask, while whole to eighth are.
     */
    public static final boolean DURATIONS_EMELODY[] = new boolean[] {
        true, true, true, true, false, false };

    public static final byte SPECIALS_NORMAL = 0;
    public static final byte SPECIALS_DOTTED = 1;
    public static final byte SPECIALS_DOUBLE_DOTTED = 2;
    public static final byte SPECIALS_SEMICOLONED = 3;

    /**
     * Specials codes 0 to 3 index SPECIALS_MULTIPLIERS in the same order.
     */
    public static final byte SPECIALS[] = new byte[] {
        SPECIALS_NORMAL, SPECIALS_DOTTED,
        SPECIALS_DOUBLE_DOTTED, SPECIALS_SEMICOLONED };

    /**
     * Scale factors for normal, dotted, double-dotted and semicoloned notes. For example, a
     * quarter note's MIDI_DURATIONS value of 500 becomes 750 dotted, 875 double-dotted and about
     * 333.3 semicoloned.
     */
    public static final double SPECIALS_MULTIPLIERS[] = new double[] {
        1.0, 1.5, 1.75, 2.0/3.0 };
    
    /**
     * These levels say which specials are permitted, not which one a note has. Each step admits
     * one more kind: 1 adds dotted, 2 adds double-dotted, 3 allows all. They share the numbers 0–3
     * with SPECIALS_NORMAL..SPECIALS_SEMICOLONED but mean something different.
     */
    public static final byte SPECIALS_NONE = 0;
    public static final byte SPECIALS_DOTTED_ONLY = 1;
    public static final byte SPECIALS_DOTTED_AND_DOUBLE_DOTTED = 2;
    public static final byte SPECIALS_ALL = 3;
   
    // Commands
	public static final byte NOTE_SCALE_SHIFT = 100;
	public static final byte NOTE_VOLUME_SHIFT = 101;
	public static final byte NOTE_REPEAT = 102;

	// SmartMessaging values
	public static final byte NOTE_VOLUME_OFF = 0;
	/**
	 * Volume 0 is off, and the levels run 1 to 15 in steps of one.
	 */
	public static final byte NOTE_VOLUME_1 = 1;
	public static final byte NOTE_VOLUME_2 = 2;
	public static final byte NOTE_VOLUME_3 = 3;
	public static final byte NOTE_VOLUME_4 = 4;
	public static final byte NOTE_VOLUME_5 = 5;
	public static final byte NOTE_VOLUME_6 = 6;
	public static final byte NOTE_VOLUME_7 = 7;
	public static final byte NOTE_VOLUME_8 = 8;
	public static final byte NOTE_VOLUME_9 = 9;
	public static final byte NOTE_VOLUME_10 = 10;
	public static final byte NOTE_VOLUME_11 = 11;
	public static final byte NOTE_VOLUME_12 = 12;
	public static final byte NOTE_VOLUME_13 = 13;
	public static final byte NOTE_VOLUME_14 = 14; 
	public static final byte NOTE_VOLUME_15 = 15; 

	/**
	 * These reuse the command values 100 and 101, so NOTE_VOLUME_PLUS equals NOTE_SCALE_SHIFT and
	 * NOTE_VOLUME_MINUS equals NOTE_VOLUME_SHIFT.
	 */
	public static final byte NOTE_VOLUME_PLUS = NOTE_SCALE_SHIFT;
	public static final byte NOTE_VOLUME_MINUS = NOTE_VOLUME_SHIFT;

	// EMelody style values
	public static final byte NOTE_STYLE_NATURAL = 0;
	/**
	 * Style codes are 0 to 2: natural, continuous, staccato.
	 */
	public static final byte NOTE_STYLE_CONTINUOUS = 1;
	public static final byte NOTE_STYLE_STACCATO = 2;

	// EMelody tempo values
	public static final byte NOTE_BPM_25 = 0;
	public static final byte NOTE_BPM_28 = 1;
	public static final byte NOTE_BPM_31 = 2;
	public static final byte NOTE_BPM_35 = 3;
	public static final byte NOTE_BPM_40 = 4;
	public static final byte NOTE_BPM_45 = 5;
	public static final byte NOTE_BPM_50 = 6;
	public static final byte NOTE_BPM_56 = 7;
	public static final byte NOTE_BPM_63 = 8;
	public static final byte NOTE_BPM_70 = 9;
	public static final byte NOTE_BPM_80 = 10;
	public static final byte NOTE_BPM_90 = 11;
	public static final byte NOTE_BPM_100 = 12;
	public static final byte NOTE_BPM_112 = 13;
	public static final byte NOTE_BPM_125 = 14;
	public static final byte NOTE_BPM_140 = 15;
	public static final byte NOTE_BPM_160 = 16;
	public static final byte NOTE_BPM_180 = 17;
	public static final byte NOTE_BPM_200 = 18;
	public static final byte NOTE_BPM_225 = 19;
	public static final byte NOTE_BPM_250 = 20;
	public static final byte NOTE_BPM_285 = 21;
	public static final byte NOTE_BPM_320 = 22;
	public static final byte NOTE_BPM_355 = 23;
	public static final byte NOTE_BPM_400 = 24;
	public static final byte NOTE_BPM_450 = 25;
	public static final byte NOTE_BPM_500 = 26;
	public static final byte NOTE_BPM_565 = 27;
	public static final byte NOTE_BPM_635 = 28;
	public static final byte NOTE_BPM_715 = 29;
	public static final byte NOTE_BPM_800 = 30;
	public static final byte NOTE_BPM_900 = 31;
	public static final byte NOTE_BPM_OTHER = 32;

	// Command parts
	public static final byte COMMAND_PART_CANCEL = 5;
	public static final byte COMMAND_PART_PROGRAMMING = 37;
	public static final byte COMMAND_PART_SOUND = 29;
	public static final byte COMMAND_PART_UNICODE = 34;
	
	// Song end
	public static final byte COMMAND_END = 0;
	
	// Song types
	public static final byte SONG_TYPE_BASIC = 1;
	public static final byte SONG_TYPE_TEMPORARY = 2;
	public static final byte SONG_TYPE_MIDI = 3;
	public static final byte SONG_TYPE_DIGITIZED = 4;
	public static final byte SONG_TYPE_POLYPHONIC = 6;

	// Smart Messaging pattern ids
	public static final byte PATTERN_ID_A = 0;
	public static final byte PATTERN_ID_B = 1;
	public static final byte PATTERN_ID_C = 2;
	public static final byte PATTERN_ID_D = 3;

	// MFI instructions IDs
	public static final byte INSTRUCTION_PATTERN_HEADER_ID = 0;
	public static final byte INSTRUCTION_NOTE_INSTRUCTION_ID = 1;
	public static final byte INSTRUCTION_SCALE_INSTRUCTION_ID = 2;
	public static final byte INSTRUCTION_STYLE_INSTRUCTION_ID = 3;
	public static final byte INSTRUCTION_TEMPO_INSTRUCTION_ID = 4;
	public static final byte INSTRUCTION_VOLUME_INSTRUCTION_ID = 5;

    /**
     * PCM codes are small enumeration values, independent of the WAVE_* numbers below. For
     * example, PCM_MONO is 0 while WAVE_CHANNELS_MONO is 1, so the two sets must not be mixed.
     */
    public static final byte PCM_MONO = 0;
    public static final byte PCM_STEREO = 1;
    public static final byte PCM_FORMAT_SIGNED = 0;
    public static final byte PCM_FORMAT_ADPCM = 1;
    public static final byte PCM_FORMAT_TWINVQ = 2;
    public static final byte PCM_FORMAT_MP3 = 3;
    public static final byte PCM_FORMAT_OFFSET_BINARY = 4;
    public static final byte PCM_FREQUENCY_4 = 0;
    public static final byte PCM_FREQUENCY_8 = 1;
    public static final byte PCM_FREQUENCY_11 = 2;
    public static final byte PCM_FREQUENCY_22 = 3;
    public static final byte PCM_FREQUENCY_44 = 4;

	// WAVE formats
	public static final int WAVE_FORMAT_MICROSOFT_PCM = 0x1;
	public static final int WAVE_FORMAT_IMA_ADPCM = 0x11;
	public static final int WAVE_FORMAT_YAMAHA_ADPCM = 0x20;
	public static final int WAVE_FORMAT_ITU_ALAW = 0x06;
	public static final int WAVE_FORMAT_ITU_MULAW = 0x07;
	public static final int WAVE_FORMAT_ITU_G721 = 0x40;
	public static final int WAVE_FORMAT_ITU_G723 = 0x14;
	public static final int WAVE_FORMAT_MPEGLAYER3 = 0x55;
	
	/**
	 * These are the channel counts themselves, 1 and 2, unlike the PCM_MONO/PCM_STEREO codes 0 and
	 * 1.
	 */
	public static final int WAVE_CHANNELS_MONO = 1;
	public static final int WAVE_CHANNELS_STEREO = 2;

	// Other
	public static String TEMPO_UNIT_BPM = "bpm";
	public static String TEMPO_UNIT_MPQN = "mpqn";

	public static String CACHE_BANK = "cache*";
	public static String REFRESH_BANK = "refresh*";

	// Variables -------------------------------------------------------------

	public static boolean pluginsInitialized = false;

	// Initialization --------------------------------------------------------

	static {
		// Runs once, when the class is initialized. Reading a static final String constant such as
		// FORMAT_MIDI does not initialize the class in Java, because the compiler inlines it.
		// Calling getFormatBase, getFrequencyValue or reading an array field does initialize it.
		initializePlugins();
	}

	// Helpers-----------------------------------------------------------------

	public static void initializePlugins() {
		// The flag is set before any plugin work, so later calls return at once, even if the first
		// attempt threw part way. Because the flag is public and not final, outside code can clear
		// it and make the next call run again.
		if (pluginsInitialized == false) {
			pluginsInitialized = true;

			// The class names are plain strings, so renaming or moving one of these classes is not
			// caught at compile time.
			String[] pluginClassNames = {
			    "com.norvitra.rtcreator.plugins.WavetableSynthesiserPlugin",
			    "com.norvitra.rtcreator.plugins.FlashConverterPlugin",
			    "com.norvitra.rtcreator.plugins.Ringt1ConversionStrategyPlugin",	
			    "com.norvitra.rtcreator.plugins.BigEndianPlugin"
			};
			// Preinstalls the four names in list order, one call each.
			for (int i=0; i<pluginClassNames.length; i++) {
				PluginManager.preinstallPlugin(pluginClassNames[i]); 
			}
			// Directory loading comes after all preinstall calls have been made.
			PluginManager.loadPlugins(Environment.getPluginsPath());
		}
	}

    /**
     * Returns the first space-separated token, skipping leading spaces. For example, "MIDI SP"
     * gives "MIDI", " WAVE IMA-ADPCM" gives "WAVE", and "AMR-WB" comes back whole. An empty or
     * all-space string makes nextToken throw NoSuchElementException, and null throws
     * NullPointerException.
     */
    public static String getFormatBase(String format) {
        return new StringTokenizer(format, " ").nextToken();
    }
}
