package com.norvitra.rtcreator;

import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.plugins.ConverterPlugin;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract base of all ringtone representations. It also holds the registry of format parsers and
 * converters used to open ringtones from binary data and to encode them into binary data.
 */

public abstract  class Ringtone implements Cloneable, java.io.Serializable {

    /**
     * <code>Ringtone.TYPE_NOTE</code> is a constant for <code>getType()</code> method. It means that
     * the ringtone object contains notes as source data.
     *
     * @see #getType
     */

    public static final int TYPE_NOTE = 0;

    /**
     * <code>Ringtone.TYPE_PCM</code> is a constant for <code>getType()</code> method. It means that
     * the ringtone object contains sampled audio as source data.
     *
     * @see #getType
     */

    public static final int TYPE_PCM = 1;

    /**
     * <code>Ringtone.TYPE_MIXED</code> is a constant for <code>getType()</code> method.
     *
     * @see #getType
     */


    public static final int TYPE_MIXED = 2;

    /**
     * HashMap of format parsers and converters
     */

    private static HashMap codecsMap = new HashMap();

    /**
     * Style of the ringtone
     */

    private int songStyle = 0;

    /**
     * Ringtone start volume
     */

    private int songVolume = 7;

    /**
     * Comment for this ringtone.
     */

    private String comment = "";


    /**
     * Check if source of object is valid to use
     */

    private boolean sourceValid = true;

    /**
     * Reference to {@link RingtoneMetaInformation} instance
     */

    private RingtoneMetaInformation metaInfo = new RingtoneMetaInformation();

    /**
     * Representation of license
     */

    private static String license = "[ SINGLE PRODUCTION LICENSE ]";

    /**
     * Whether diagnostic messages are printed
     */

    private static boolean verbose = Environment.isVerbose();

    static {
        // Each parser and converter is created once here and shared by all ringtones through the
        // static map.
        com.norvitra.rtcreator.codecs.IMelodyParser IMELODYp = new com.norvitra.rtcreator.codecs.IMelodyParser();
        com.norvitra.rtcreator.codecs.RTTTLParser RTTTLp = new com.norvitra.rtcreator.codecs.RTTTLParser();
        com.norvitra.rtcreator.codecs.EricssonParser ERICSSONp = new com.norvitra.rtcreator.codecs.EricssonParser();
        com.norvitra.rtcreator.codecs.NokiaRingtoneParser NOKIAp = new com.norvitra.rtcreator.codecs.NokiaRingtoneParser();
        com.norvitra.rtcreator.codecs.NokiaTxtParser NOKIATXTp = new com.norvitra.rtcreator.codecs.NokiaTxtParser();
        com.norvitra.rtcreator.codecs.SPMIDIParser MIDIp = new com.norvitra.rtcreator.codecs.SPMIDIParser();
        com.norvitra.rtcreator.codecs.SMAFParser SMAFp = new com.norvitra.rtcreator.codecs.SMAFParser();
        com.norvitra.rtcreator.codecs.SagemParser SAGEMp = new com.norvitra.rtcreator.codecs.SagemParser();
        com.norvitra.rtcreator.codecs.RMIDParser RMIDp = new com.norvitra.rtcreator.codecs.RMIDParser();
        com.norvitra.rtcreator.codecs.WaveParser WAVEp = new com.norvitra.rtcreator.codecs.WaveParser();
        com.norvitra.rtcreator.codecs.AACParser AACp = new com.norvitra.rtcreator.codecs.AACParser();
        com.norvitra.rtcreator.codecs.MP3Parser MP3p = new com.norvitra.rtcreator.codecs.MP3Parser();
        com.norvitra.rtcreator.codecs.AMRParser AMRp = new com.norvitra.rtcreator.codecs.AMRParser();
        com.norvitra.rtcreator.codecs.AMRWBParser AMR_WBp = new com.norvitra.rtcreator.codecs.AMRWBParser();
        com.norvitra.rtcreator.codecs.AUParser AUp = new com.norvitra.rtcreator.codecs.AUParser();
        com.norvitra.rtcreator.codecs.AiffParser AIFFp = new com.norvitra.rtcreator.codecs.AiffParser();
        com.norvitra.rtcreator.codecs.MotorolaBinaryParser MOTOROLAp = new com.norvitra.rtcreator.codecs.MotorolaBinaryParser();
        com.norvitra.rtcreator.codecs.QCPParser QCPp = new com.norvitra.rtcreator.codecs.QCPParser();
        com.norvitra.rtcreator.codecs.CMXParser1 CMXp = new com.norvitra.rtcreator.codecs.CMXParser1();
        com.norvitra.rtcreator.codecs.MFIParser MFIp = new com.norvitra.rtcreator.codecs.MFIParser();
        com.norvitra.rtcreator.codecs.IMelodyConverter IMELODYc = new com.norvitra.rtcreator.codecs.IMelodyConverter();
        com.norvitra.rtcreator.codecs.RTTTLConverter RTTTLc = new com.norvitra.rtcreator.codecs.RTTTLConverter();
        com.norvitra.rtcreator.codecs.EricssonConverter ERICSSONc = new com.norvitra.rtcreator.codecs.EricssonConverter();
        com.norvitra.rtcreator.codecs.NokiaRingtoneConverter NOKIAc = new com.norvitra.rtcreator.codecs.NokiaRingtoneConverter();
        com.norvitra.rtcreator.codecs.NokiaTxtConverter NOKIATXTc = new com.norvitra.rtcreator.codecs.NokiaTxtConverter();
        com.norvitra.rtcreator.codecs.MotorolaBinaryConverter MOTOROLAc = new com.norvitra.rtcreator.codecs.MotorolaBinaryConverter();
        com.norvitra.rtcreator.codecs.SPMIDIConverter MIDIc = new com.norvitra.rtcreator.codecs.SPMIDIConverter();
        com.norvitra.rtcreator.codecs.SMAFConverter SMAFc = new com.norvitra.rtcreator.codecs.SMAFConverter();
        com.norvitra.rtcreator.codecs.SagemConverter SAGEMc = new com.norvitra.rtcreator.codecs.SagemConverter();
        com.norvitra.rtcreator.codecs.WaveConverter WAVEc = new com.norvitra.rtcreator.codecs.WaveConverter();
        com.norvitra.rtcreator.codecs.AACConverter AACc = new com.norvitra.rtcreator.codecs.AACConverter();
        com.norvitra.rtcreator.codecs.MP3Converter MP3c = new com.norvitra.rtcreator.codecs.MP3Converter();
        com.norvitra.rtcreator.codecs.AMRConverter AMRc = new com.norvitra.rtcreator.codecs.AMRConverter();
        com.norvitra.rtcreator.codecs.AMRWBConverter AMR_WBc = new com.norvitra.rtcreator.codecs.AMRWBConverter();
        com.norvitra.rtcreator.codecs.AUConverter AUc = new com.norvitra.rtcreator.codecs.AUConverter();
        com.norvitra.rtcreator.codecs.FlashConverter FLASHc = new com.norvitra.rtcreator.codecs.FlashConverter();
        com.norvitra.rtcreator.codecs.EmsConverter EMSc = new com.norvitra.rtcreator.codecs.EmsConverter();
        com.norvitra.rtcreator.codecs.CMXConverter1 CMXc = new com.norvitra.rtcreator.codecs.CMXConverter1();
        com.norvitra.rtcreator.codecs.AiffConverter AIFFc = new com.norvitra.rtcreator.codecs.AiffConverter();
        com.norvitra.rtcreator.codecs.QCPConverter QCPc = new com.norvitra.rtcreator.codecs.QCPConverter();
        com.norvitra.rtcreator.codecs.MFIConverter MFIc = new com.norvitra.rtcreator.codecs.MFIConverter();
        // Every format gets three entries. The bare upper-case name maps to the marker "present",
        // which makes the name known. NAME-p holds its parser and NAME-c its converter. A null
        // under -p or -c means the format is known but cannot be read or written, which is why
        // lookups check both containsKey and null. Lookups upper-case and trim the requested name,
        // so keys must be registered in upper case.
        codecsMap.put("IMELODY", "present");
        codecsMap.put("IMELODY-p", IMELODYp);
        codecsMap.put("IMELODY-c", IMELODYc);

        codecsMap.put("RTTTL", "present");
        codecsMap.put("RTTTL-p", RTTTLp);
        codecsMap.put("RTTTL-c", RTTTLc);

        codecsMap.put("EMELODY", "present");
        codecsMap.put("EMELODY-p", ERICSSONp);
        codecsMap.put("EMELODY-c", ERICSSONc);

        codecsMap.put("NOKIA", "present");
        codecsMap.put("NOKIA-p", NOKIAp);
        codecsMap.put("NOKIA-c", NOKIAc);

        codecsMap.put("NOKIATXT", "present");
        codecsMap.put("NOKIATXT-p", NOKIATXTp);
        codecsMap.put("NOKIATXT-c", NOKIATXTc);

        codecsMap.put("MOTOROLA", "present");
        codecsMap.put("MOTOROLA-p", MOTOROLAp);
        codecsMap.put("MOTOROLA-c", MOTOROLAc);

        codecsMap.put("MIDI", "present");
        codecsMap.put("MIDI-p", MIDIp);
        codecsMap.put("MIDI-c", MIDIc);

        codecsMap.put("SMAF", "present");
        codecsMap.put("SMAF-p", SMAFp);
        codecsMap.put("SMAF-c", SMAFc);

        codecsMap.put("SAGEM", "present");
        codecsMap.put("SAGEM-p", SAGEMp);
        codecsMap.put("SAGEM-c", SAGEMc);

        codecsMap.put("RMID", "present");
        codecsMap.put("RMID-p", RMIDp);
        // RMID can be read but not written: getRingtoneBytes("RMID") throws the missing-converter
        // error.
        codecsMap.put("RMID-c", null);

        codecsMap.put("WAVE", "present");
        codecsMap.put("WAVE-p", WAVEp);
        codecsMap.put("WAVE-c", WAVEc);

        codecsMap.put("AAC", "present");
        codecsMap.put("AAC-p", AACp);
        codecsMap.put("AAC-c", AACc);

        codecsMap.put("MP3", "present");
        codecsMap.put("MP3-p", MP3p);
        codecsMap.put("MP3-c", MP3c);

        codecsMap.put("AMR", "present");
        codecsMap.put("AMR-p", AMRp);
        codecsMap.put("AMR-c", AMRc);

        codecsMap.put("AU", "present");
        codecsMap.put("AU-p", AUp);
        codecsMap.put("AU-c", AUc);

        codecsMap.put("FLASH", "present");
        // FLASH and EMS are write-only, and automatic detection skips their null parsers. limit
        // handles "FLASH" through the plugin rather than through this converter.
        codecsMap.put("FLASH-p", null);
        codecsMap.put("FLASH-c", FLASHc);

        codecsMap.put("EMS", "present");
        codecsMap.put("EMS-p", null);
        codecsMap.put("EMS-c", EMSc);

        codecsMap.put("AMR-WB", "present");
        codecsMap.put("AMR-WB-p", AMR_WBp);
        codecsMap.put("AMR-WB-c", AMR_WBc);

        codecsMap.put("CMX", "present");
        codecsMap.put("CMX-p", CMXp);
        codecsMap.put("CMX-c", CMXc);

        codecsMap.put("AIFF", "present");
        codecsMap.put("AIFF-p", AIFFp);
        codecsMap.put("AIFF-c", AIFFc);

        codecsMap.put("QCP", "present");
        codecsMap.put("QCP-p", QCPp);
        codecsMap.put("QCP-c", QCPc);

        codecsMap.put("MFI", "present");
        codecsMap.put("MFI-p", MFIp);
        codecsMap.put("MFI-c", MFIc);
        //readExternalFormats
        Config.readExternalFormats(codecsMap);
        // Plugins are initialized last, once the map holds both built-in and external formats.
        RingtoneConstants.initializePlugins();
    }

    /**
     * Returns byte array that represents the ringtone in specified format
     *
     * @param format A string that specifies format name to convert the ringtone into. It can also contain
     *               parameters for the converter, separated from the format name by a space (for example "MIDI ALL").
     * @return Byte array with the binary data of the ringtone in the specified format.
     * @throws RingtoneConvertException if the format is unknown or has no converter
     * @see #openRingtone(byte[])
     */

    public final byte[] getRingtoneBytes(String format) throws RingtoneConvertException {
        //separate format name and parameters
        String formatName = format;
        // The text is split at the first space only: "MIDI ALL" gives the name "MIDI" and the
        // parameter "ALL". The parameter keeps its case and any inner spaces.
        String formatParam = "";
        int separatorIndex = format.indexOf(' ');
        if (separatorIndex >= 0) {
            formatName = format.substring(0, separatorIndex);
            formatParam = format.substring(separatorIndex + 1);
        }
        // The bare-name key separates an unknown format from a known one without a converter, so
        // each case gets its own message.
        if (!codecsMap.containsKey(formatName.toUpperCase().trim()))
            throw new RingtoneConvertException("The provided format name is invalid.");
        if (!codecsMap.containsKey(formatName.toUpperCase().trim() + "-c"))
            throw new RingtoneConvertException("A converter for the provided format doesn't exist");

        AbstractRingtoneConverter converter = (AbstractRingtoneConverter) codecsMap.get(formatName.toUpperCase().trim() + "-c");
        if (converter == null)
            throw new RingtoneConvertException("A converter for the provided format doesn't exist");
        // A blank parameter, as in "MIDI " with a trailing space, uses the one-argument convert.
        if (formatParam.trim().length() == 0)
            return converter.convert(this);
        else
            return converter.convert(this, formatParam);
    }


    /**
     * Saves byte array that represents the ringtone in specified format into OutputStream
     *
     * @param format       A String that specifies format name, optionally followed by converter parameters
     *                     separated by a space.
     * @param outputStream The stream to write to.
     * @throws java.io.IOException
     * @throws RingtoneConvertException
     * @see #getRingtoneBytes(String)
     */

    public final void saveRingtone(String format, java.io.OutputStream outputStream) throws java.io.IOException, RingtoneConvertException {
        com.norvitra.common.IOUtils.saveByteArrayContentsToStream(outputStream, getRingtoneBytes(format));
    }

    /**
     * Saves ringtone into the specified file using the format provided
     *
     * @param format Name of the format, optionally followed by converter parameters separated by a space.
     * @param fName  File name.
     * @throws IOException
     * @throws RingtoneConvertException
     * @see #openRingtone(String)
     */

    public final void saveRingtone(String format, String fName) throws java.io.IOException, RingtoneConvertException {
        com.norvitra.common.IOUtils.saveByteArrayContentsToFile(new File(fName), getRingtoneBytes(format));
    }

    /**
     * Parses the bytes with the parser registered for the given format. A format name starting
     * with "UNKNOWN" makes the format be detected automatically.
     *
     * @param format Name of the format, optionally followed by parameters separated by a space.
     * @param arr    Binary data of the ringtone.
     * @return Ringtone object
     * @throws RingtoneParseException if the format is unknown, has no parser or does not accept the data
     */
    public static final Ringtone openRingtone(String format, byte[] arr) {
        // The "UNKNOWN" test is exact and case-sensitive, and it is made before the name is split.
        // "UNKNOWN anything" also means automatic detection, and the rest of the text is ignored.
        if (format.startsWith("UNKNOWN"))
            return openRingtone(arr);
        String formatName = format;
        int separatorIndex = format.indexOf(' ');
        // Parameters after the space are dropped; parsers receive only the bytes.
        if (separatorIndex >= 0)
            formatName = format.substring(0, separatorIndex);
        if (!codecsMap.containsKey(formatName.toUpperCase().trim()))
            throw new RingtoneParseException("The provided format name " + formatName.toUpperCase().trim() + " is invalid.");
        if (!codecsMap.containsKey(formatName.toUpperCase().trim() + "-p"))
            throw new RingtoneParseException("A parser for the provided format " + formatName.toUpperCase().trim() + " doesn't exist");
        RingtoneParser parser = (RingtoneParser) codecsMap.get(formatName.toUpperCase().trim() + "-p");
        if (parser == null)
            throw new RingtoneParseException("A parser for the provided format " + formatName.toUpperCase().trim() + " doesn't exist");
        // accepts is asked first, so a wrong format name gives this message rather than a failure
        // inside parse.
        if (!parser.accepts(arr))
            throw new RingtoneParseException("You specify invalid ringtone format for this ringtone");
        try {
            return parser.parse(arr);
        } catch (NullPointerException npe) {
            throw new RingtoneParseException("Unexpected error occured", npe);
        }

    }

    /**
     * Opens the file and parses it in the given format. If the ringtone has no title
     * (or is "Untitled"), the file name without directory and extension is used as title.
     *
     * @param format Name of the format of the file.
     * @param fName  File name.
     * @return Ringtone object which describes the information stored in the file.
     * @throws IOException
     * @throws RingtoneParseException
     * @see #openRingtone(String, byte[])
     */

    public final static Ringtone openRingtone(String format, String fName) throws java.io.IOException, RingtoneParseException {
        Ringtone out = openRingtone(format, com.norvitra.common.IOUtils.getFileContents(new File(fName)));
        // Title fallback: "C:\\tones\\song.mid" and "/tones/song.mid" both give "song". Both kinds
        // of separator are stripped.
        if ((out.getSongName().equals("")) || (out.getSongName().equalsIgnoreCase("Untitled"))) {
            int extIndex = fName.lastIndexOf(".");
            String name = extIndex >= 0 ? fName.substring(0, extIndex) : fName;
            if (name.indexOf("/") != -1) name = name.substring(name.lastIndexOf("/") + 1);
            if (name.indexOf("\\") != -1) name = name.substring(name.lastIndexOf("\\") + 1);
            out.setSongName(name);
        }
        return out;
    }

    /**
     * Reads the whole stream and parses it in the given format.
     *
     * @return Ringtone object which describes the information stored in the stream.
     * @throws RingtoneParseException
     * @throws IOException
     * @see #openRingtone(String, byte[])
     */

    public final static Ringtone openRingtone(String format, java.io.InputStream inputStream) throws IOException, RingtoneParseException {
        return openRingtone(format, com.norvitra.common.IOUtils.getStreamContents(inputStream));
    }

    /**
     * Detects the format of the binary data by asking each registered parser in turn,
     * and parses the data with the first parser that accepts it.
     *
     * @param mas An array of bytes of binary data in a ringtone format
     * @return Ringtone object
     * @throws RingtoneParseException if no parser accepts the data
     * @see #getRingtoneBytes(String)
     */

    public final static Ringtone openRingtone(byte[] mas) {
        // HashMap iteration order is not the order in which formats were put in. When more than
        // one parser accepts the same bytes, which one is used is not tied to the registration
        // list. Only "-p" keys are tried, and null parsers are skipped.
        Iterator providers = codecsMap.keySet().iterator();
        while (providers.hasNext()) {
            String key = (String) providers.next();
            if (key.endsWith("-p")) {
                RingtoneParser parser = (RingtoneParser) codecsMap.get(key);
                if (parser != null && parser.accepts(mas))
                    return parser.parse(mas);
            }
        }
        throw new RingtoneParseException("Unrecognized ringtone format");
    }


    /**
     * Like openRingtone(String, String) but with automatic detection, including the same title
     * fallback.
     */
    public final static Ringtone openRingtone(String fName) throws java.io.IOException, RingtoneParseException {
        Ringtone out = openRingtone(com.norvitra.common.IOUtils.getFileContents(new File(fName)));
        if ((out.getSongName().equals("")) || (out.getSongName().equalsIgnoreCase("Untitled"))) {
            int extIndex = fName.lastIndexOf(".");
            String name = extIndex >= 0 ? fName.substring(0, extIndex) : fName;
            if (name.indexOf("/") != -1) name = name.substring(name.lastIndexOf("/") + 1);
            if (name.indexOf("\\") != -1) name = name.substring(name.lastIndexOf("\\") + 1);
            out.setSongName(name);
        }
        return out;
    }

    public final static Ringtone openRingtone(InputStream inputStream) throws IOException, RingtoneParseException {
        return openRingtone(com.norvitra.common.IOUtils.getStreamContents(inputStream));
    }


    /**
     * Returns the license description of the library
     *
     * @return String
     */
    public static final String getVersion() {
        // This returns the license text, not a version number.
        return license;
    }

    /**
     * Returns the name of the song, or an empty string if none is set
     *
     * @return String
     * @see #setSongName
     */

    public String getSongName() {
        // A missing title reads as "", which is what the title fallback in openRingtone checks
        // for.
        return metaInfo.getStringInfo(RingtoneMetaInformation.TITLE) == null ? "" : metaInfo.getStringInfo(RingtoneMetaInformation.TITLE);
    }

    /**
     * Sets a new name for the song
     *
     * @param songName A new name for the song.
     * @see #getSongName
     */

    public void setSongName(String songName) {
        // This writes straight into the map from getMetaInfo. A null is stored as given and reads
        // back as "".
        metaInfo.getMetaInfo().put(RingtoneMetaInformation.TITLE, songName);
    }


    /**
     * Returns composer information within a ringtone, or an empty string if none is set
     *
     * @return String Composer name from ringtone
     * @see #setSongComposer(String)
     */

    public String getSongComposer() {
        return metaInfo.getStringInfo(RingtoneMetaInformation.COMPOSER) == null ? "" : metaInfo.getStringInfo(RingtoneMetaInformation.COMPOSER);
    }


    /**
     * Sets composer information within a ringtone
     *
     * @param songComposer A new name for the composer of the song
     * @see #getSongComposer()
     */

    public void setSongComposer(String songComposer) {
        metaInfo.getMetaInfo().put(RingtoneMetaInformation.COMPOSER, songComposer);
    }

    /**
     * Returns music style of the song, contained in this ringtone.
     *
     * @return Style value
     */

    public int getSongStyle() {
        return songStyle;
    }

    /**
     * Sets new music style for the song.
     *
     * @param songStyle Style value.
     */

    public void setSongStyle(int songStyle) {
        this.songStyle = songStyle;
    }

    /**
     * Returns ringtone start volume.
     *
     * @return Ringtone start volume
     * @see #setSongVolume(int)
     */

    public int getSongVolume() {
        return songVolume;
    }


    /**
     * Sets the new start volume for the ringtone.
     *
     * @param songVolume New start volume for the ringtone
     * @see #getSongVolume()
     */

    public void setSongVolume(int songVolume) {
        this.songVolume = songVolume;
    }

    /**
     * Returns the truncated version of Ringtone.
     *
     * @param ms An integer value specifying the duration around which the Ringtone object should be truncated.
     * @see #trim()
     * @see #limit(int)
     * @see #limit(String, int)
     */

    public abstract Ringtone truncate(int ms);

    /**
     * Limits the size of the ringtone to specified number of bytes.
     *
     * @param maxBytes File size in bytes.
     * @return Ringtone The limited ringtone.
     */

    public abstract Ringtone limit(int maxBytes);

    /**
     * Returns a copy of this ringtone. The comment is copied as a new string, and this ringtone's
     * source is marked valid. The shared codec map is replaced by a copy of itself.
     *
     * @return Ringtone copy
     */

    public Object clone() {
        Ringtone rt = null;
        try {
            rt = (Ringtone) super.clone();
        } catch (CloneNotSupportedException e) {
            if (verbose)
                System.err.println("Ringtone can't be cloned");
        }
        // codecsMap is static, so this replaces the registry seen by every ringtone, not a field
        // of the copy. The entries stay the same parser and converter objects.
        codecsMap = (HashMap) codecsMap.clone();
        // Only the comment gets its own String. getBytes and new String both use the platform
        // default charset.
        rt.comment = new String(this.comment.getBytes());
        setSourceValid(true);
        return rt;
    }

    /**
     * Returns number of repetitions of ringtone; always 1 here.
     *
     * @return number of loops
     * @see #setLoopCount(int)
     */

    public int getLoopCount() {
        return 1;
    }

    /**
     * Sets the count of repeats; ignored here.
     *
     * @param loopCount Number of loop repetition.
     * @see #getLoopCount
     */

    public void setLoopCount(int loopCount) {
    }


    /**
     * Returns the contents of the "Copyright" field of ringtone, or an empty string if none is set.
     *
     * @return String
     * @see #setCopyright
     */

    public String getCopyright() {
        return metaInfo.getStringInfo(RingtoneMetaInformation.COPYRIGHT) == null ? "" : metaInfo.getStringInfo(RingtoneMetaInformation.COPYRIGHT);
    }


    /**
     * Sets the contents of the "Copyright" field of ringtone.
     *
     * @param copyrights A String, which contains the information to be placed in the
     *                   "Copyright" ringtone field.
     * @see #getCopyright
     */

    public void setCopyright(String copyrights) {
        metaInfo.getMetaInfo().put(RingtoneMetaInformation.COPYRIGHT, copyrights);
    }

    /**
     * Outputs the ringtone-object for debugging.
     */

    public abstract void print();

    /**
     * Checks if this Ringtone roughly equals to specified one.
     *
     * @param anotherRingtone Object of {@link Ringtone}
     * @return boolean - true if both ringtones are roughly the same
     */

    public abstract boolean almostEquals(Ringtone anotherRingtone);

    /**
     * Returns how many channels this ringtone has
     *
     * @return number of channels
     */

    public abstract int getChannelsCount();

    /**
     * Same as <code>truncateChannels(beginChannel, -1)</code>.
     *
     * @param beginChannel Number of channel in which selection begins
     * @see #truncateChannels(int, int)
     */

    public Ringtone truncateChannels(int beginChannel) {
        // -1 is passed through as endChannel; its meaning rests with the two-argument form.
        return truncateChannels(beginChannel, -1);
    }

    public abstract Ringtone truncateChannels(int beginChannel, int endChannel);

    /**
     * Same as <code>truncateTracks(beginTrack, trackNumbers, -1)</code>.
     */

    public Ringtone truncateTracks(int beginTrack, int[] trackNumbers) {
        return truncateTracks(beginTrack, trackNumbers, -1);
    }

    public abstract Ringtone truncateTracks(int beginTrack, int[] trackNumbers, int instrumentNumber);

    /**
     * Returns a ringtone which contains only the tracks with the selected numbers
     *
     * @param trackNumbers An array of integers which represents track numbers to keep
     */

    public Ringtone truncateTracks(int trackNumbers[]) {
        // -1 is passed for both beginTrack and instrumentNumber.
        return truncateTracks(-1, trackNumbers, -1);
    }

    public Ringtone truncateTracks(int trackNumbers[], int instrumentNumber) {
        return truncateTracks(-1, trackNumbers, instrumentNumber);
    }

    /**
     * Returns the polyphony level of the ringtone
     */

    public abstract int getPolyphonyLevel();

    /**
     * Returns a ringtone limited to the given polyphony level.
     *
     * @param polyphonyLevel Maximum polyphony level
     */

    public abstract Ringtone truncatePolyphonyLevel(int polyphonyLevel);

    /**
     * Returns the comment of the ringtone
     *
     * @return String with comment
     */

    public String getComment() {
        return comment;
    }

    /**
     * Sets the comment to the creator notice
     */
    public void setComment() {
        // The comment is a fixed text; no setter takes a value.
        comment = "Created with Ringtone Creator (http://www.melodyforge.example)";
    }

    /**
     * Returns a ringtone limited to the given number of parts.
     *
     * @param size Number of parts
     */

    public abstract Ringtone truncateParts(int size);

    /**
     * Same as <code>limitTime(0, endAt)</code>.
     *
     * @param endAt The value in milliseconds around which ringtone will be cut off.
     * @see #limitTime(int, int)
     * @see #trim()
     * @see #truncate(int)
     * @see #getDuration()
     */

    public Ringtone limitTime(int endAt) {
        return limitTime(0, endAt);
    }

    public abstract Ringtone limitTime(int beginAt, int endAt);


    /**
     * Returns a trimmed copy of the ringtone.
     *
     * @see #truncate(int ms)
     * @see #limit(int)
     * @see #limit(String, int)
     * @see #getDuration()
     */

    public abstract Ringtone trim();

    /**
     * Same as {@link #getPCMSamples()}.
     *
     * @return An array of {@link Sample Sample}
     */

    public Sample[] getPCMData() {
        return getPCMSamples();
    }

    /**
     * Returns the data describing the ringtone as sampled audio.
     *
     * @return An array of {@link Sample Sample}
     */

    public abstract Sample[] getPCMSamples();

    public abstract Sample[] getUniquePCMSamples();

    /**
     * Encodes the ringtone in the given format and splits the bytes into parts. For IMELODY, NOKIA and
     * NOKIATXT the bytes are split into the given number of nearly equal parts; for other formats a single
     * part with all bytes is returned.
     *
     * @param format A String that specifies format name, optionally followed by converter parameters
     *               separated by a space.
     * @param parts  Number of parts
     * @see Ringtone#getRingtoneBytes(String format)
     */

    public byte[][] split(String format, int parts) throws RingtoneConvertException {
        String formatName = format;
        if (format.indexOf(" ") >= 0)
            formatName = format.substring(0, format.indexOf(" "));
        byte[][] out;

        // The name comparison here is exact and case-sensitive, unlike the registry lookups.
        // "imelody" is still converted, but it comes back as a single part.
        if (formatName.equals("IMELODY") ||
                formatName.equals("NOKIA") ||
                formatName.equals("NOKIATXT")) {
            // parts must be positive. A negative count fails when this array is created, and 0
            // fails with ArithmeticException on the division below.
            out = new byte[parts][];
            byte[] tones = getRingtoneBytes(format);
            int startPos = 0;
            int fullLength;
            // The bytes are split into nearly equal runs, with the first remnant parts one byte
            // longer: 10 bytes in 3 parts give 4, 3 and 3. If parts exceeds the byte count, the
            // trailing parts are empty arrays.
            int length = tones.length / parts;
            int remnant = tones.length % parts;
            for (int i = 0; i < parts; i++) {
                if (i < remnant)
                    fullLength = length + 1;
                else
                    fullLength = length;
                out[i] = new byte[fullLength];
                System.arraycopy(tones, startPos, out[i], 0, fullLength);
                startPos += fullLength;
            }
        } else {
            byte[] tones = getRingtoneBytes(format);
            // Other formats ignore parts and always return one part holding a copy of all bytes.
            out = new byte[1][tones.length];
            System.arraycopy(tones, 0, out[0], 0, tones.length);
        }
        return out;
    }

    /**
     * Limits the ringtone to <i>capacity * coef</i> bytes in the given format and splits the result
     * into as many parts as needed for parts of about <i>capacity</i> bytes.
     *
     * @param formatName Name of format
     * @param capacity   Capacity of one part
     * @param coef       Maximum number of parts
     * @see #split(String, int)
     */

    public byte[][] split(String formatName, int capacity, int coef) throws RingtoneConvertException {
        // The limit and the split use the same format text, so the byte count divided below is the
        // one the limit aimed at. capacity * coef must fit in an int.
        Ringtone converted = limit(formatName, capacity * coef);
        byte[] bts = converted.getRingtoneBytes(formatName);
        // The part count is the ceiling of bts.length / capacity: 250 bytes with capacity 100 give
        // 249 / 100 + 1 = 3 parts. An empty encoding still gives 1 part, since -1 / capacity is 0
        // in Java. capacity must be positive.
        return converted.split(formatName, (bts.length - 1) / capacity + 1);
    }

    /**
     * Gets number of tracks in Ringtone object.
     *
     * @return The number of tracks in the ringtone.
     */

    public abstract int getTracksCount();

    /**
     * Returns the length of Ringtone in milliseconds.
     *
     * @return Ringtone duration in milliseconds.
     * @see #getDuration(boolean)
     */

    public abstract int getDuration();

    /**
     * Returns the length of Ringtone in milliseconds.
     *
     * @param includingRepeats Whether repeats are included in the duration.
     * @return duration in milliseconds
     */

    public abstract int getDuration(boolean includingRepeats);

    /**
     * Get the quantity of notes in one track
     *
     * @param trackNumber Number of track to get quantity
     */
    public abstract int getTrackNotesCount(int trackNumber);

    /**
     * Returns number of simultaneous notes at the given moment
     *
     * @param timeStamp Time stamp, in milliseconds
     */
    public abstract int getInstantPolyphony(int timeStamp);

    /**
     * Returns the ringtone converted to the given number of bits per sample
     *
     * @param sampleSize New number of bits per sample
     */

    public abstract Ringtone changeBitsPerSample(int sampleSize);

    /**
     * Same as {@link #changeBitsPerSample(int)}; the flag is ignored.
     *
     * @param sampleSize New number of bits per sample
     */

    public Ringtone changeBitsPerSample(int sampleSize, boolean sampleNow) {
        return changeBitsPerSample(sampleSize);
    }

    /**
     * Same as <code>changeChannels(count, " MIX-CHANNELS")</code>.
     *
     * @param count New number of channels
     */

    public Ringtone changeChannels(int count) {
        // The mode text, leading space included, is passed on unchanged.
        return changeChannels(count, " MIX-CHANNELS");
    }

    public abstract Ringtone changeChannels(int count, String mixOrCut);

    /**
     * Changes sample rate of the ringtone to newSamplingRate (in Hz)
     *
     * @param newSamplingRate New sampling rate in Hz
     */

    public abstract Ringtone resample(int newSamplingRate);

    /**
     * Sets the start volume from a text value. A leading "+" or "-" makes the value relative to the
     * current volume. A "%" suffix means a relative change in percent; a "d" suffix means decibels
     * (an absolute decibel value is taken as negative). Without a suffix the number is used as volume
     * directly, or added to the current volume when relative.
     *
     * @param value Volume text, for example "64", "+10%" or "-6d"
     * @throws IllegalArgumentException If integer part of value is not found, or a percent value is not relative
     */

    public void setSongVolume(String value) throws IllegalArgumentException {
        int val = 0;
        int absVal = 0;
        int begin = getSongVolume();

        String s = value.trim();
        int sign = 0;

        // Only one leading sign is consumed. A sign of 0 marks an absolute value, which the
        // percent branch rejects.
        if (s.startsWith("-")) {
            sign = -1;
            s = s.substring(1);
        } else if (s.startsWith("+")) {
            sign = 1;
            s = s.substring(1);
        }

        // The unit is whichever of "%" or "d" appears last in the text, so "6dB" splits at index 1
        // with the unit "dB". Only a lower-case "d" is recognised. "6DB" has no unit and fails in
        // the integer branch below.
        int separator = Math.max(s.indexOf("%"), s.indexOf("d"));
        if (separator < 0) {
            //no units
            try {
                val = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Integer part of the volume not found");
            }
            // With no sign the number replaces the volume; with a sign it is added. From 64, "+5"
            // gives 69 and "-5" gives 59. No range check is made here.
            if (sign == 0) setSongVolume(val);
            else setSongVolume(begin + sign * val);
        } else {
            // This parse is not wrapped, so a bad number before the unit surfaces as
            // NumberFormatException. That is itself an IllegalArgumentException, but it does not
            // carry this method's message.
            val = Integer.parseInt(s.substring(0, separator).trim());

            if (s.substring(separator).startsWith("%")) {
                //amount in percents
                if (sign == 0)
                    throw new IllegalArgumentException("Only relative " +
                            "volume can be expressed in percents");
                // Percent is relative to the current volume and the result is cut toward zero.
                // From 64, "+10%" gives 70 (70.4) and "-10%" gives 57 (57.6).
                setSongVolume((int) (begin * (1 + (double) sign * val / (double) 100)));
            } else {
                //amount in decibels
                if (sign == 0) { //assign absolute decibels value, always negative
                    // An unsigned decibel value is read as attenuation, so "6d" sets the volume
                    // for -6 dB.
                    setSongVolume(RingtoneUtils.getMidiVolumeFromDecibels(-val));
                } else {
                    // A signed decibel change is applied in decibels: the current volume is
                    // converted to decibels, shifted by the signed amount, and converted back.
                    int beginInDB = RingtoneUtils.getDecibelsFromMidiVolume(begin);
                    int endValue = beginInDB + sign * val;
                    setSongVolume(RingtoneUtils.getMidiVolumeFromDecibels(endValue));
                }
            }
        }
    }

    /**
     * Returns the MIP table of the ringtone.
     *
     * @see #setMIPTable(int[][])
     */

    public abstract int[][] getMIPTable();

    /**
     * Sets the MIP table of the ringtone.
     *
     * @param mipTable The table to set.
     * @see #getMIPTable()
     */

    public abstract void setMIPTable(int[][] mipTable);


    /**
     * Gets new Ringtone object with faded volume.
     *
     * @return Ringtone object with faded notes
     */

    public abstract Ringtone fade(int relativeVolume);

    /**
     * Returns a ringtone with noise filtered out.
     */

    public abstract Ringtone filterNoise();


    /**
     * Removes all the notes herein, except those defined through the vibration
     */

    public abstract Ringtone makeVibrationOnly();

    /**
     * Reduces the polyphony of the melody
     *
     * @param startPos         start position
     * @param stopPos          finish position
     * @param maxPolyphonyLine max polyphony
     */

    public abstract Ringtone reducePolyphony(int startPos, int stopPos, int maxPolyphonyLine);

    /**
     * Same as <code>limitFrequency(120, 8000)</code>.
     */


    public Ringtone filterPhoneFrequencies() {
        return limitFrequency(120, 8000);
    }

    public boolean isSourceValid() {
        return sourceValid;
    }

    public void setSourceValid(boolean sourceValid) {
        this.sourceValid = sourceValid;
    }

    protected abstract int getTempoInBpm();

    protected abstract int getTempoInMpqn();

    /**
     * Returns the tempo in MPQN if that unit is requested, otherwise in BPM.
     *
     * @param unit Tempo unit
     */

    public int getTempo(String unit) {
        // The unit must match exactly; any other unit, including a case variant, gives BPM.
        if (unit.equals(RingtoneConstants.TEMPO_UNIT_MPQN))
            return getTempoInMpqn();
        return getTempoInBpm();
    }

    protected abstract void setTempoInBpm(int tempo);

    protected abstract void setTempoInMpqn(int tempo);

    /**
     * Sets the tempo from text. A number followed by "m" (before any "b") is taken as MPQN,
     * otherwise the number is taken as BPM.
     *
     * @param tempo Tempo text, for example "120 bpm" or "500000 mpqn"
     */

    public void setTempo(String tempo) {
        // The order check is needed because "bpm" itself contains an "m". For "120 bpm", bpmPos is
        // 4 and mpqnPos is 6, so the earlier "b" selects BPM and "120" is parsed. "500000 mpqn"
        // has no "b", so 500000 is set as MPQN. A plain "120" has neither letter and is taken as
        // BPM.
        int bpmPos = tempo.toLowerCase().indexOf("b");
        int mpqnPos = tempo.toLowerCase().indexOf("m");
        if (mpqnPos != -1 && (bpmPos <= -1 || bpmPos >= mpqnPos)) {
            // Everything before the first "m" must be an integer after trimming. Any other text
            // there makes Integer.parseInt throw NumberFormatException.
            setTempoInMpqn(Integer.parseInt(tempo.substring(0, mpqnPos).trim()));
        } else {
            if (bpmPos > -1)
                tempo = tempo.substring(0, bpmPos);
            // Text from the first "b" on is dropped, so "120 beats" and "120 bpm" give the same
            // tempo.
            setTempoInBpm(Integer.parseInt(tempo.trim()));
        }
    }

    /**
     * Returns format information from the first registered parser that accepts the data,
     * or null if none does.
     *
     * @param mas Binary data of the ringtone
     * @throws RingtoneParseException if a parser fails
     */

    public static final String getFormat(byte[] mas) throws IOException, RingtoneParseException {
        // This is the same HashMap-order search as openRingtone(byte[]). Any exception from the
        // parser being tried is wrapped, and null means no parser accepted the bytes.
        Iterator providers = codecsMap.keySet().iterator();
        while (providers.hasNext()) {
            String key = (String) providers.next();
            if (key.endsWith("-p")) {
                try {
                    RingtoneParser parser = (RingtoneParser) codecsMap.get(key);
                    if (parser == null || !parser.accepts(mas))
                        continue;
                    return parser.getFormatInfo(mas);
                } catch (Exception e) {
                    throw new RingtoneParseException("Error parsing bytes", e);
                }
            }
        }
        return null;
    }

    public abstract int getType();

    public abstract Ringtone limitBinary(int maxBytes, String format);

    /**
     * Returns a ringtone that fits into the given number of bytes when encoded in the given format.
     * The ringtone is first converted to the kind (mono, poly or PCM) the format needs.
     *
     * @param format   Name of the format, optionally followed by parameters separated by a space
     * @param maxBytes Maximum size in bytes
     * @throws RingtoneConvertException if the format is unknown
     */

    public Ringtone limit(String format, int maxBytes) {
        Ringtone ringtone = null;
        Object unusedResult = null;
        int separatorIndex = format.indexOf(" ");
        String formatName = format;
        String formatParam = "";
        if (separatorIndex != -1) {
            formatName = format.substring(0, separatorIndex);
            formatParam = format.substring(separatorIndex + 1);
        }
        Ringtone target = RingtoneUtils.getRingtoneByFormat(formatName);
        if (target == null)
            throw new RingtoneConvertException("Wrong format " + format + " specified");
        // FLASH is tested after the null check, so getRingtoneByFormat must still know "FLASH".
        // The name test is exact and case-sensitive.
        if (formatName.equals("FLASH"))
            return getLimitedRingtoneForFlashMovie(this, formatParam, maxBytes);
        // The checks below bring this ringtone to the kind returned by getRingtoneByFormat for the
        // format. PCM reaches mono by way of poly.
        if (target instanceof MonoRingtone && this instanceof MonoRingtone)
            ringtone = this;
        if (target instanceof MonoRingtone && this instanceof PolyRingtone)
            ringtone = RingtoneUtils.getMonoRingtone((PolyRingtone) this);
        if (target instanceof MonoRingtone && this instanceof PCMRingtone)
            ringtone = RingtoneUtils.getMonoRingtone(RingtoneUtils.getPolyRingtone((PCMRingtone) this));
        if (target instanceof PolyRingtone && this instanceof PolyRingtone)
            ringtone = this;
        if (target instanceof PolyRingtone && this instanceof MonoRingtone)
            ringtone = RingtoneUtils.getPolyRingtone((MonoRingtone) this);
        if (target instanceof PolyRingtone && this instanceof PCMRingtone) {
            // The poly conversion is made before the SMAF attempt, so a null from
            // getLimitedRingtonePCMRingtoneToSMAF falls through to the usual poly limiting. For
            // SMAF, sampled audio is first tried by lowering its sampling rate.
            ringtone = RingtoneUtils.getPolyRingtone((PCMRingtone) this);
            if (formatName.equals("SMAF")) {
                Ringtone smafRingtone = getLimitedRingtonePCMRingtoneToSMAF((PCMRingtone) this, format, maxBytes);
                if (smafRingtone != null)
                    return smafRingtone;
            }
        }
        if (target instanceof PCMRingtone && this instanceof PCMRingtone)
            ringtone = this;
        if (target instanceof PCMRingtone && this instanceof MonoRingtone)
            ringtone = RingtoneUtils.getPCMRingtone((MonoRingtone) this);
        if (target instanceof PCMRingtone && this instanceof PolyRingtone)
            ringtone = RingtoneUtils.getPCMRingtone((PolyRingtone) this);
        // Size is measured with the full format text, parameters included. A ringtone that already
        // fits comes back as a clone even when it is this, so this branch never hands out this
        // object.
        if (ringtone.getRingtoneBytes(format).length <= maxBytes)
            return (Ringtone) ringtone.clone();
        // PCM ringtones are limited through limitInterpolation, and mono and poly ones through
        // limitBinary.
        if (ringtone instanceof PCMRingtone)
            return ((PCMRingtone) ringtone).limitInterpolation(maxBytes, format);
        if (ringtone instanceof MonoRingtone)
            return ((MonoRingtone) ringtone).limitBinary(maxBytes, format);
        if (ringtone instanceof PolyRingtone)
            return ((PolyRingtone) ringtone).limitBinary(maxBytes, format);
        return this;
    }

    public abstract Ringtone truncateTracks(int trackNumber);

    /**
     * Returns a copy without vibration. For mono ringtones, notes with codes 100 and 101 are removed;
     * for poly ringtones, the vibration part is replaced by an empty one.
     */

    public Ringtone deleteVibration() {
        Ringtone ringtone = null;
        if (this instanceof MonoRingtone) {
            ringtone = (MonoRingtone) clone();
            Vector notes = ((MonoRingtone) ringtone).getNotes();
            Vector kept = new Vector();
            // A new Vector is built and set on the copy, so the vector read from the copy is not
            // modified in place.
            for (int i = 0; i < notes.size(); i++) {
                Note note = (Note) notes.get(i);
                // Only codes 100 and 101 are dropped; every other note keeps its order.
                if (note.getNote() != 101 && note.getNote() != 100)
                    kept.add(note);
            }
            ((MonoRingtone) ringtone).setNotes(kept);
        }
        if (this instanceof PolyRingtone) {
            ringtone = (PolyRingtone) clone();
            ((PolyRingtone) ringtone).setVibraPart(new VibraPart());
        }
        // Returns null for a ringtone that is neither a MonoRingtone nor a PolyRingtone.
        return ringtone;
    }

    /**
     * Returns a copy without lights. For mono ringtones, notes with codes 102 to 105 are removed;
     * for poly ringtones, the lights part is replaced by an empty one.
     */

    public Ringtone deleteLights() {
        Ringtone ringtone = null;
        if (this instanceof MonoRingtone) {
            ringtone = (MonoRingtone) clone();
            Vector notes = ((MonoRingtone) ringtone).getNotes();
            Vector kept = new Vector();
            for (int i = 0; i < notes.size(); i++) {
                Note note = (Note) notes.get(i);
                // Codes 102 to 105 are dropped; every other note keeps its order.
                if (note.getNote() != 103 && note.getNote() != 102 && note.getNote() != 105 && note.getNote() != 104)
                    kept.add(note);
            }
            ((MonoRingtone) ringtone).setNotes(kept);
        }
        if (this instanceof PolyRingtone) {
            ringtone = (PolyRingtone) clone();
            ((PolyRingtone) ringtone).setLightsPart(new LightsPart());
        }
        // Returns null for a ringtone that is neither a MonoRingtone nor a PolyRingtone.
        return ringtone;
    }

    /**
     * Converts the ringtone to PCM and lets the Flash converter plugin limit it.
     *
     * @return the limited ringtone, or null if the plugin fails with an I/O error
     * @throws RingtoneConvertException if the plugin is not installed
     */

    public Ringtone getLimitedRingtoneForFlashMovie(Ringtone ringtone, String formatParam, int maxBytes) {
        PCMRingtone pcmRingtone = null;
        // The plugin is looked up by name on every call. A ringtone of any kind other than mono,
        // poly or PCM reaches the plugin with pcmRingtone still null.
        ConverterPlugin plugin = (ConverterPlugin) PluginManager.getPlugin("FlashConverter");
        if (plugin != null) {
            try {
                if (ringtone instanceof MonoRingtone)
                    pcmRingtone = RingtoneUtils.getPCMRingtone((MonoRingtone) ringtone);
                if (ringtone instanceof PolyRingtone)
                    pcmRingtone = RingtoneUtils.getPCMRingtone((PolyRingtone) ringtone);
                if (ringtone instanceof PCMRingtone)
                    pcmRingtone = (PCMRingtone) ringtone;
                return plugin.limit(pcmRingtone, formatParam, maxBytes);
            } catch (IOException e) {
                // An I/O failure in the plugin gives null rather than an exception, so limit with
                // "FLASH" can return null.
                return null;
            }
        }
        throw new RingtoneConvertException("Macromedia Flash plugin is not installed");
    }

    /**
     * Lowers the sampling rate step by step through the standard rates until the ringtone fits
     * into the given number of bytes in the given format.
     *
     * @return the fitting ringtone, or null if even the lowest rate does not fit
     */

    public Ringtone getLimitedRingtonePCMRingtoneToSMAF(PCMRingtone ringtone, String format, int maxBytes) {
        Ringtone current = (Ringtone) ringtone.clone();
        // The rates are ascending, and rateIndex is 0 for anything below 11025. For a ringtone at
        // 22050 Hz, the sizes tried are at 22050, 16000, 11025 and 8000 Hz. A copy of the first
        // that fits is returned.
        int[] rates = {8000, 11025, 16000, 22050, 44100, 48000};
        int samplingRate = ((PCMRingtone) current).getSamplingRate();
        int rateIndex = 0;
        if (samplingRate < 11025)
            rateIndex = 0;
        if (samplingRate >= 11025 && samplingRate < 16000)
            rateIndex = 1;
        if (samplingRate >= 16000 && samplingRate < 22050)
            rateIndex = 2;
        if (samplingRate >= 22050 && samplingRate < 44100)
            rateIndex = 3;
        if (samplingRate >= 44100 && samplingRate < 48000)
            rateIndex = 4;
        if (samplingRate >= 48000)
            rateIndex = 5;
        // Each step encodes the whole ringtone in the format to measure it. A null result means
        // even the lowest rate did not fit, and limit then continues with the poly conversion.
        for (int i = rateIndex; i >= 0; i--) {
            if (current.getRingtoneBytes(format).length <= maxBytes)
                return (Ringtone) current.clone();
            // The ringtone is resampled only while a lower rate remains, so the last step never
            // reads rates[-1].
            if (i > 0)
                current = ((PCMRingtone) current).resample(rates[i - 1]);
        }
        return null;
    }

    public RingtoneMetaInformation getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(RingtoneMetaInformation metaInfo) {
        this.metaInfo = metaInfo;
    }

    public abstract Ringtone filterPercussionInstruments(int percussionLevel);

    /**
     * Filters out what goes below <i>min</i> and above <i>max</i>
     *
     * @param min Lower bound
     * @param max Upper bound
     */

    public abstract Ringtone limitFrequency(int min, int max);


    /**
     * Appends another Ringtone to this one.
     *
     * @param object Ringtone to append.
     */

    public abstract Ringtone append(Ringtone object);

    /**
     * Replaces one specific instrument in the ringtone by the selected instrument.
     *
     * @param from Original instrument to be replaced.
     * @param to   New instrument to be used instead.
     */

    public void substituteInstrument(Instrument from, Instrument to) throws IncorrectInstrumentException {
        Map instruments = new HashMap();
        instruments.put(from, to);
        substituteInstruments(instruments);
    }

    /**
     * Replaces instruments according to the given map.
     *
     * @param instruments Map, containing pairs of original instrument and new instrument, that will
     *                    be used instead of original.
     */


    public abstract void substituteInstruments(Map instruments) throws IncorrectInstrumentException;

    /**
     * Mixes this ringtone with another one.
     *
     * @param anotherRT Another ringtone.
     */

    public abstract Ringtone mix(Ringtone anotherRT);

    /**
     * Returns the sampling rate of the ringtone in Hz.
     */

    public abstract int getSamplingRate();

    /**
     * Returns bits per sample of the ringtone.
     */

    public abstract int getBitsPerSample();


    /**
     * Returns bitrate of the ringtone.
     */

    public abstract double getBitrate();


}
