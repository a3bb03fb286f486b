/*
 * Holds the program's settings in one shared instance: a name and a path for each audio format's
 * encoder and decoder, the current directory, and a ConversionOptions object. load reads a
 * properties file, either from disk or from a named entry in a zip archive, and fills in a default
 * for each missing key. It then lets JVM system properties override chosen keys when they pass a
 * check for that key, and finally reads each loaded plugin's own properties file. save writes the
 * same keys back to the newer config directory or into a zip archive, adds one entry per plugin,
 * and reads options, so load or setOptions must have run first. Per-type format flags travel as
 * two compact strings, written by save and decoded by load in the same order.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.StringUtils;
import com.norvitra.common.plugin.Plugin;
import com.norvitra.common.plugin.PluginException;
import com.norvitra.common.plugin.PluginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
* Class, that manages Ringtone Creator options configuration
*/
public class Config {
    /**
     * Older settings location under the user's home. load prefers it when its file exists, and
     * loadPluginsConfiguration removes its parent directory at the end of every load.
     */
    private final static String CONFIG_DIR = System.getProperty("user.home")+"/Application data/Unwired Technologies/Ringtone Creator/";
    /**
     * Newer settings location. save always writes here and creates the directory first, so after
     * one save and one load only this location is left to read.
     */
    private final static String NEW_CONFIG_DIR = System.getProperty("user.home")+"/Application data/Norvitra/Ringtone Creator/";
    /**
     * Same name is used for the file on disk and for the main entry inside an archive, which lets
     * load and save swap the two sources freely.
     */
    private final static String CONFIG_FILE = "config.cfg";
    private final static String CONFIG_PATH = CONFIG_DIR + CONFIG_FILE;
    private final static String NEW_CONFIG_PATH = NEW_CONFIG_DIR + CONFIG_FILE;
    /**
     * Created eagerly when the class is initialised; the private constructor makes getConfig the
     * only way to reach it.
     */
    private static Config instance = new Config();

    /**
     * Every string field starts as an empty string, so getters return "" rather than null until
     * load or a setter replaces them.
     */
    private String currentDirectory = "";
    /**
     * Each format has a name field and a path field. load lets a system property replace a name
     * only if it is one of a fixed set of accepted names, and replaces a path only if the path
     * exists on disk.
     */
    private String mp3EncoderName = "";
    private String mp3EncoderPath = "";
    private String mp3DecoderName = "";
    private String mp3DecoderPath = "";
    private String amrEncoderName = "";
    private String amrEncoderPath = "";
    private String amrDecoderName = "";
    private String amrDecoderPath = "";
    private String amrWbEncoderName = "";
    private String amrWbEncoderPath = "";
    private String amrWbDecoderName = "";
    private String amrWbDecoderPath = "";
    private String cmxEncoderName = "";
    private String cmxEncoderPath = "";
    private String qcpEncoderName = "";
    private String qcpEncoderPath = "";
    private String qcpDecoderName = "";
    private String qcpDecoderPath = "";
    private String aacEncoderName = "";
    private String aacEncoderPath = "";
    private String aacDecoderName = "";
    private String aacDecoderPath = "";

    /**
     * Stays null until load builds a new instance or setOptions supplies one; save and its error
     * message both dereference it.
     */
    private ConversionOptions options;

    /**
     * Private so the single instance in the static field is the only one.
     */
    private Config() {
    }

    /**
     * Returns the eagerly created shared instance; callers share all state set through it.
     */
    public static Config getConfig() {
        return instance;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public String getMp3EncoderName() {
        return mp3EncoderName;
    }

    public void setMp3EncoderName(String mp3EncoderName) {
        this.mp3EncoderName = mp3EncoderName;
    }

    public String getMp3EncoderPath() {
        return mp3EncoderPath;
    }

    public void setMp3EncoderPath(String mp3EncoderPath) {
        this.mp3EncoderPath = mp3EncoderPath;
    }

    public String getMp3DecoderName() {
        return mp3DecoderName;
    }

    public void setMp3DecoderName(String mp3DecoderName) {
        this.mp3DecoderName = mp3DecoderName;
    }

    public String getMp3DecoderPath() {
        return mp3DecoderPath;
    }

    public void setMp3DecoderPath(String mp3DecoderPath) {
        this.mp3DecoderPath = mp3DecoderPath;
    }

    public String getAmrEncoderName() {
        return amrEncoderName;
    }

    public void setAmrEncoderName(String amrEncoderName) {
        this.amrEncoderName = amrEncoderName;
    }

    public String getAmrEncoderPath() {
        return amrEncoderPath;
    }

    public void setAmrEncoderPath(String amrEncoderPath) {
        this.amrEncoderPath = amrEncoderPath;
    }

    public String getAmrDecoderName() {
        return amrDecoderName;
    }

    public void setAmrDecoderName(String amrDecoderName) {
        this.amrDecoderName = amrDecoderName;
    }

    public String getAmrDecoderPath() {
        return amrDecoderPath;
    }

    public void setAmrDecoderPath(String amrDecoderPath) {
        this.amrDecoderPath = amrDecoderPath;
    }

    public String getAmrWbEncoderName() {
        return amrWbEncoderName;
    }

    public void setAmrWbEncoderName(String amrWbEncoderName) {
        this.amrWbEncoderName = amrWbEncoderName;
    }

    public String getAmrWbEncoderPath() {
        return amrWbEncoderPath;
    }

    public void setAmrWbEncoderPath(String amrWbEncoderPath) {
        this.amrWbEncoderPath = amrWbEncoderPath;
    }

    public String getAmrWbDecoderName() {
        return amrWbDecoderName;
    }

    public void setAmrWbDecoderName(String amrWbDecoderName) {
        this.amrWbDecoderName = amrWbDecoderName;
    }

    public String getAmrWbDecoderPath() {
        return amrWbDecoderPath;
    }

    public void setAmrWbDecoderPath(String amrWbDecoderPath) {
        this.amrWbDecoderPath = amrWbDecoderPath;
    }

    public String getCmxEncoderName() {
        return cmxEncoderName;
    }

    public void setCmxEncoderName(String cmxEncoderName) {
        this.cmxEncoderName = cmxEncoderName;
    }

    public String getCmxEncoderPath() {
        return cmxEncoderPath;
    }

    public void setCmxEncoderPath(String cmxEncoderPath) {
        this.cmxEncoderPath = cmxEncoderPath;
    }

    public String getQcpEncoderName() {
        return qcpEncoderName;
    }

    public void setQcpEncoderName(String qcpEncoderName) {
        this.qcpEncoderName = qcpEncoderName;
    }

    public String getQcpEncoderPath() {
        return qcpEncoderPath;
    }

    public void setQcpEncoderPath(String qcpEncoderPath) {
        this.qcpEncoderPath = qcpEncoderPath;
    }

    public String getQcpDecoderName() {
        return qcpDecoderName;
    }

    public void setQcpDecoderName(String qcpDecoderName) {
        this.qcpDecoderName = qcpDecoderName;
    }

    public String getQcpDecoderPath() {
        return qcpDecoderPath;
    }

    public void setQcpDecoderPath(String qcpDecoderPath) {
        this.qcpDecoderPath = qcpDecoderPath;
    }

    public String getAacEncoderName() {
        return aacEncoderName;
    }

    public void setAacEncoderName(String aacEncoderName) {
        this.aacEncoderName = aacEncoderName;
    }

    public String getAacEncoderPath() {
        return aacEncoderPath;
    }

    public void setAacEncoderPath(String aacEncoderPath) {
        this.aacEncoderPath = aacEncoderPath;
    }

    public String getAacDecoderName() {
        return aacDecoderName;
    }

    public void setAacDecoderName(String aacDecoderName) {
        this.aacDecoderName = aacDecoderName;
    }

    public String getAacDecoderPath() {
        return aacDecoderPath;
    }

    public void setAacDecoderPath(String aacDecoderPath) {
        this.aacDecoderPath = aacDecoderPath;
    }
    
    public ConversionOptions getOptions() {
        return options;
    }

    public void setOptions(ConversionOptions options) {
        this.options = options;
    }

    /**
     * A null fromArchive reads settings from disk; otherwise it names a zip file whose entry
     * called config.cfg is read. Any IOException while opening or reading is swallowed, leaving
     * props empty so every key falls back to its default.
     */
    public void load(String fromArchive) {
        // Default for currentDirectory when the file lacks the key.
        String currentDir = "";
        Properties props = new Properties();
        // JVM system properties, such as those given with -D on the command line, act as overrides
        // and are applied after the file values.
        Properties systemProperties = System.getProperties();
        try {
            InputStream is = null;
            // When neither the old nor the new file exists, the FileInputStream constructor throws
            // FileNotFoundException, which the catch below absorbs, so a first run starts from
            // defaults.
            File configFile = new File(CONFIG_PATH);
            if (fromArchive == null) {
                // Old location wins when its file exists, so settings left there are picked up
                // once before its directory is deleted.
                if (configFile.exists()) {
                    is = new FileInputStream(CONFIG_PATH);
                } else {
                    is = new FileInputStream(NEW_CONFIG_PATH);
                }
            } else {
                is = unzip(fromArchive, CONFIG_FILE);
            }
            // unzip returns null when the archive has no such entry or cannot be opened, and in
            // that case nothing is loaded.
            if (is != null) {
                props.load(is);
                is.close();
            }
        } catch (IOException e) {
        }

        // Each setting follows the same two steps: take the file value or the default, then let a
        // system property replace it if it passes that key's check.
        this.setCurrentDirectory(getString(props, "currentDirectory", currentDir));
        // The override is taken only when it equals one of two accepted names. Any other value is
        // ignored silently and the file value stays.
        this.setAmrDecoderName(getString(props, "amr.decoder.name", ""));//check for proper value
        if ((systemProperties.containsKey("amr.decoder.name")) &&
          ((systemProperties.getProperty("amr.decoder.name").equals("SonyEricsson")) ||
            (systemProperties.getProperty("amr.decoder.name").equals("3GPP")))
          ) {
            this.setAmrDecoderName(systemProperties.getProperty("amr.decoder.name"));
        }
        // Path keys get no system-property check here; the existence loop near the end of load
        // handles them.
        this.setAmrDecoderPath(getString(props, "amr.decoder.path", ""));
        this.setAmrEncoderName(getString(props, "amr.encoder.name", ""));
        // The encoder accepts three names, one more than the decoder above.
        if ((systemProperties.containsKey("amr.encoder.name")) &&
          ((systemProperties.getProperty("amr.encoder.name").equals("SonyEricsson")) ||
            (systemProperties.getProperty("amr.encoder.name").equals("3GPP")) ||
            (systemProperties.getProperty("amr.encoder.name").equals("NMMC")))
          ) {
            this.setAmrEncoderName(systemProperties.getProperty("amr.encoder.name"));
        }
        this.setAmrEncoderPath(getString(props, "amr.encoder.path", ""));
        this.setMp3DecoderName(getString(props, "mp3.decoder.name", ""));
        // Only one exact name is accepted for each mp3 override, and matching is case-sensitive.
        if ((systemProperties.containsKey("mp3.decoder.name")) &&
          ((systemProperties.getProperty("mp3.decoder.name").equals("lame")))
          ) {
            this.setMp3DecoderName(systemProperties.getProperty("mp3.decoder.name"));
        }
        this.setMp3DecoderPath(getString(props, "mp3.decoder.path", ""));
        this.setMp3EncoderName(getString(props, "mp3.encoder.name", ""));
        if ((systemProperties.containsKey("mp3.encoder.name")) &&
          ((systemProperties.getProperty("mp3.encoder.name").equals("lame")))
          ) {
            this.setMp3EncoderName(systemProperties.getProperty("mp3.encoder.name"));
        }

        this.setMp3EncoderPath(getString(props, "mp3.encoder.path", ""));
        // Wideband AMR accepts one decoder name and, further down, one different encoder name.
        this.setAmrWbDecoderName(getString(props, "amrwb.decoder.name", ""));
        if ((systemProperties.containsKey("amrwb.decoder.name")) &&
          ((systemProperties.getProperty("amrwb.decoder.name").equals("3GPP")))
          ) {
            this.setAmrWbDecoderName(systemProperties.getProperty("amrwb.decoder.name"));
        }
        this.setAmrWbDecoderPath(getString(props, "amrwb.decoder.path", ""));
        this.setAmrWbEncoderName(getString(props, "amrwb.encoder.name", ""));
        if ((systemProperties.containsKey("amrwb.encoder.name")) &&
          ((systemProperties.getProperty("amrwb.encoder.name").equals("NMMC")))
          ) {
            this.setAmrWbEncoderName(systemProperties.getProperty("amrwb.encoder.name"));
        }
        this.setAmrWbEncoderPath(getString(props, "amrwb.encoder.path", ""));
        this.setCmxEncoderName(getString(props, "cmx.encoder.name", ""));
        // CMX, QCP encoder and QCP decoder overrides all accept only the same single name.
        if ((systemProperties.containsKey("cmx.encoder.name")) &&
          ((systemProperties.getProperty("cmx.encoder.name").equals("QUALCOMM")))
          ) {
            this.setCmxEncoderName(systemProperties.getProperty("cmx.encoder.name"));
        }
        this.setCmxEncoderPath(getString(props, "cmx.encoder.path", ""));
        this.setQcpDecoderName(getString(props, "qcp.decoder.name", ""));
        if ((systemProperties.containsKey("qcp.decoder.name")) &&
          ((systemProperties.getProperty("qcp.decoder.name").equals("QUALCOMM")))
          ) {
            this.setQcpDecoderName(systemProperties.getProperty("qcp.decoder.name"));
        }
        this.setQcpDecoderPath(getString(props, "qcp.decoder.path", ""));
        this.setQcpEncoderName(getString(props, "qcp.encoder.name", ""));
        if ((systemProperties.containsKey("qcp.encoder.name")) &&
          ((systemProperties.getProperty("qcp.encoder.name").equals("QUALCOMM")))
          ) {
            this.setQcpEncoderName(systemProperties.getProperty("qcp.encoder.name"));
        }
        this.setQcpEncoderPath(getString(props, "qcp.encoder.path", ""));

        // AAC decoder and encoder each accept one distinct name.
        this.setAacDecoderName(getString(props, "aac.decoder.name", ""));
        if ((systemProperties.containsKey("aac.decoder.name")) &&
          ((systemProperties.getProperty("aac.decoder.name").equals("faad")))
          ) {
            this.setAacDecoderName(systemProperties.getProperty("aac.decoder.name"));
        }
        this.setAacDecoderPath(getString(props, "aac.decoder.path", ""));

        this.setAacEncoderName(getString(props, "aac.encoder.name", ""));
        if ((systemProperties.containsKey("aac.encoder.name")) &&
          ((systemProperties.getProperty("aac.encoder.name").equals("faac")))
          ) {
            this.setAacEncoderName(systemProperties.getProperty("aac.encoder.name"));
        }
        this.setAacEncoderPath(getString(props, "aac.encoder.path", ""));
        //Conversion options


        this.options = new ConversionOptions();
        // options was just replaced by a new ConversionOptions, so anything set earlier through
        // setOptions is dropped. A stored value that is not an integer makes Integer.parseInt
        // throw NumberFormatException, which is not caught in load.
        options.setTarget(Integer.parseInt(getString(props, "output.target", "0")));
        // Target override must be exactly "0", "1" or "2". For example, "3" or " 1" leaves the
        // file value in place.
        if ((systemProperties.containsKey("output.target")) &&
          ((systemProperties.getProperty("output.target").equals("0")) ||
            (systemProperties.getProperty("output.target").equals("1")) ||
            (systemProperties.getProperty("output.target").equals("2")))
          ) {
            options.setTarget(Integer.parseInt(systemProperties.getProperty("output.target")));
        }
        // Booleans are stored as text; any value other than a case-insensitive "true" reads as
        // false, including a malformed one.
        options.setTargetSameFolder(getString(props, "output.same.folder", "false").
          equalsIgnoreCase("true"));
        // The override applies only when StringUtils.isBool accepts the text. The resulting flag
        // is still true only for "true" in any case.
        if ((systemProperties.containsKey("output.same.folder")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("output.same.folder")))
          ) {
            options.setTargetSameFolder(systemProperties.getProperty("output.same.folder").
              equalsIgnoreCase("true"));
        }

        options.setSortByFormats(getString(props, "output.sort.by.formats", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("output.sort.by.formats")) &&
            //isBool
            (StringUtils.isBool(systemProperties.getProperty("output.sort.by.formats")))
            ) {
              options.setSortByFormats(systemProperties.getProperty("output.sort.by.formats").
                equalsIgnoreCase("true"));
        }

        // No override here; index 12 of the existence loop below can replace it with an existing
        // path.
        options.setOutputPath(getString(props, "output.path", ""));

        // Archive name defaults to converted.zip, and a system property replaces it without any
        // check.
        options.setArchiveName(getString(props, "output.archive", "converted.zip"));
        if (systemProperties.containsKey("output.archive")) {
            options.setArchiveName(systemProperties.getProperty("output.archive"));
        }

        options.setSizeLimited(getString(props, "limit.size", "false").
        equalsIgnoreCase("true"));
            if ((systemProperties.containsKey("limit.size")) &&
              //isBool
              (StringUtils.isBool(systemProperties.getProperty("limit.size")))
              ) {
                options.setSizeLimited(systemProperties.getProperty("limit.size").
                  equalsIgnoreCase("true"));
        }
        // Size limit defaults to 100000. The override must be a non-negative integer with no upper
        // bound, because checkForMax is false.
        options.setSizeLimit(Integer.parseInt(getString(props, "limit.size.value", "100000")));
        if ((systemProperties.containsKey("limit.size.value")) &&
          //isNonNegativeNumber
          (isNonNegativeNumber(systemProperties.getProperty("limit.size.value"),0,0,false))
          ) {
            options.setSizeLimit(Integer.parseInt(systemProperties.
              getProperty("limit.size.value")));
        }

        options.setTimeLimited(getString(props, "limit.time", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("limit.time")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("limit.time")))
          ) {
            options.setTimeLimited(systemProperties.getProperty("limit.time").
              equalsIgnoreCase("true"));
        }
        // Time window defaults to 0 to 300000, and both ends accept any non-negative integer
        // override.
        options.setTimeLimitLeft(Integer.parseInt(getString(props, "limit.time.start", "0")));
        if ((systemProperties.containsKey("limit.time.start")) &&
         //isNonNegativeNumber
          (isNonNegativeNumber(systemProperties.getProperty("limit.time.start"),0,0,false))
          ) {
            options.setTimeLimitLeft(Integer.parseInt(systemProperties.
              getProperty("limit.time.start")));
        }
        options.setTimeLimitRight(Integer.parseInt(getString(props, "limit.time.end", "300000")));
        if ((systemProperties.containsKey("limit.time.end")) &&
          //isNonNegativeNumber
          (isNonNegativeNumber(systemProperties.getProperty("limit.time.end"),0,0,false))
          ) {
            options.setTimeLimitRight(Integer.parseInt(systemProperties.
              getProperty("limit.time.end")));
        }
        // Fade time defaults to 0, and its override must be a non-negative integer.
        options.setFadeTime(Integer.parseInt(getString(props, "limit.time.fade", "0")));
        if ((systemProperties.containsKey("limit.time.fade")) &&
         //isNonNegativeNumber
          (isNonNegativeNumber(systemProperties.getProperty("limit.time.fade"),0,0,false))
          ) {
            options.setFadeLimit(Integer.parseInt(systemProperties.getProperty("limit.time.fade")));
        }

        options.setChannelLimited(getString(props, "limit.channels", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("limit.channels")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("limit.channels")))
          ) {
            options.setChannelLimited(systemProperties.getProperty("limit.channels").
              equalsIgnoreCase("true"));
        }
        // Channel limit defaults to 128. With checkForMax true, the override must lie between 0
        // and 999: "999" is accepted and "1000" is rejected.
        options.setChannelLimit(Integer.parseInt(getString(props, "limit.channels.count", "128")));
        if ((systemProperties.containsKey("limit.channels.count")) &&
          //isNonNegativeNumber
          (isNonNegativeNumber(systemProperties.getProperty("limit.channels.count"),1,999,true))
          ) {
            options.setChannelLimit(Integer.parseInt(systemProperties.
              getProperty("limit.channels.count")));
        }
        options.setTrackLimited(getString(props, "limit.tracks", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("limit.tracks")) &&
         //isBool
          (StringUtils.isBool(systemProperties.getProperty("limit.tracks")))
          ) {
            options.setTrackLimited(systemProperties.getProperty("limit.tracks").
              equalsIgnoreCase("true"));
        }
        // Track limit defaults to 16, and the override must lie between 0 and 16.
        options.setTrackLimit(Integer.parseInt(getString(props, "limit.tracks.count", "16")));
        if ((systemProperties.containsKey("limit.tracks.count")) &&
          //isNonNegativeNumber
          (isNonNegativeNumber(systemProperties.getProperty("limit.tracks.count"),1,16,true))
          ) {
            options.setTrackLimit(Integer.parseInt(systemProperties.
              getProperty("limit.tracks.count")));
        }
        options.setTrimmed(getString(props, "limit.trim", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("limit.trim")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("limit.trim")))
          ) {
            options.setTrimmed(systemProperties.getProperty("limit.trim").
              equalsIgnoreCase("true"));
        }
        options.setVibratones(getString(props, "limit.vibratones", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("limit.vibratones")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("limit.vibratones")))
          ) {
            options.setVibratones(systemProperties.getProperty("limit.vibratones").
              equalsIgnoreCase("true"));
        }
        options.setVolumeChanged(getString(props, "limit.changed.volume", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("limit.changed.volume")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("limit.changed.volume")))
          ) {
            options.setVolumeChanged(systemProperties.getProperty("limit.changed.volume").
              equalsIgnoreCase("true"));
        }
        // Volume string is free text; the override is taken as it stands.
        options.setVolumeString(getString(props, "limit.volume.string", ""));
        if (systemProperties.containsKey("limit.volume.string")) {
            options.setVolumeString(systemProperties.getProperty("limit.volume.string"));
        }
        // Stored language defaults to "en" and is used without checking. Only the override must
        // pass isSupportedLocale.
        options.getLocalizer().setCurrentLocale(new Locale(getString(props, "gui.language", "en")));
        if ((systemProperties.containsKey("gui.language")) &&
          //isSupportedLocale
          (isSupportedLocale(systemProperties.getProperty("gui.language")))
          ) {
            options.getLocalizer().setCurrentLocale(
              new Locale(systemProperties.getProperty("gui.language")));
        }
        // Key text here must match the one save writes, character for character, or the flag would
        // reset to false on every load.
        options.setPercussionsMono(getString(props, "persussions.mono", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("persussions.mono")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("persussions.mono")))
          ) {
            options.setPercussionsMono(systemProperties.getProperty("persussions.mono").
              equalsIgnoreCase("true"));
        }
        // Percussion limit defaults to 128, and the override must lie between 0 and 128.
        options.setPercussionInstrumentsLimit(Integer.parseInt(
          getString(props, "limit.percussions.count", "128")));
          if ((systemProperties.containsKey("limit.percussions.count")) &&
            //isNonNegativeNumber
            (isNonNegativeNumber(systemProperties.getProperty("limit.percussions.count"),0,128,true))
            ) {
              options.setPercussionInstrumentsLimit(
                Integer.parseInt(systemProperties.getProperty("limit.percussions.count")));
        }
        // Same boolean rule as the other flags: only a case-insensitive "true" sets it.
        options.setNonUntitled(getString(props, "output.ringtone.nonuntitled", "false").
          equalsIgnoreCase("true"));
        if ((systemProperties.containsKey("output.ringtone.nonuntitled")) &&
          //isBool
          (StringUtils.isBool(systemProperties.getProperty("output.ringtone.nonuntitled")))
          ) {
            options.setNonUntitled(systemProperties.getProperty("output.ringtone.nonuntitled").
              equalsIgnoreCase("true"));
        }
        //Internal options
        options.setApplicationStartsFirstTimeFlag(
          getString(props, "internal.application.starts.first.time", "true").
          equalsIgnoreCase("true")
          );
        // Fallback date comes from parsing a fixed literal with the same pattern getDate uses.
        // getDate catches its own ParseException, so the catch here covers only that literal.
        try {
            options.setLastDateRequestToServer(
              getDate(props, "internal.last.request.date.server", new SimpleDateFormat("MM/dd/yy").parse("12/12/05"))
              );
        } catch (ParseException ex) {
            //we should just ignore this exception, since it should never occur
        }
        // Version string defaults to a fixed literal when the file has none; these internal keys
        // have no system-property override.
        options.setLastVersionOnServer(
          getString(props, "internal.last.version.server", "2.4.010")
          );
        // Update checking defaults to on when the key is missing.
        options.setCheckUpdateFlag(
          getString(props, "internal.check.update", "true").
          equalsIgnoreCase("true")
          );
        //System properties check;
        String[] checkString = {"currentDirectory",
            "amr.decoder.path",
            "amr.encoder.path",
            "mp3.decoder.path",
            "mp3.encoder.path",
            "amrwb.decoder.path",
            "amrwb.encoder.path",
            "cmx.encoder.path",
            "qcp.decoder.path",
            "qcp.encoder.path",
            "aac.decoder.path",
            "aac.encoder.path",
            "output.path"};
        // Path overrides run after all file values, so they win. For each system property whose
        // name appears in checkString and whose value is an existing file or directory, the name's
        // index in checkString selects the setter.
        Enumeration e = systemProperties.propertyNames();
        while (e.hasMoreElements()) {
            String propertyName = (String) e.nextElement();
            String propertyValue = (String) systemProperties.get(propertyName);
            // A File is built for every system property, but exists() is called only after the
            // name matches, because && short-circuits.
            File f = new File(propertyValue);
            for (int i = 0; i < checkString.length; i++) {
                if ((checkString[i].equals(propertyName)) &&
                  (f.exists())
                  ) {
                    // Case numbers are positions in checkString, so reordering that array without
                    // reordering the cases would send values to the wrong setters.
                    switch (i) {
                        //check for true existing files
                    case 0:{
                    	setCurrentDirectory((String) systemProperties.get(propertyName));
                    	break;
                    }	
                    case 1:{
                    	setAmrDecoderPath((String) systemProperties.get(propertyName));
	                    break;
                    }
                    case 2:{
                    	setAmrEncoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 3:{
                    	setMp3DecoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 4:{
                    	setMp3EncoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 5:{
                    	setAmrWbDecoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 6:{
                    	setAmrWbEncoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 7:{
                    	setCmxEncoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 8:{
                    	setQcpDecoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 9:{
                    	setQcpEncoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 10:{
                    	setAacDecoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 11:{
                    	setAacEncoderPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    case 12:{
                    	// Index 12 writes to options rather than to a field of this class, so it
                    	// must follow the creation of the new ConversionOptions above.
                    	options.setOutputPath((String) systemProperties.get(propertyName));
                        break;
                    }
                    }
                }
            }
        }
        //Load options
        String autoGenerateFormats = getString(props,"formats.used","");
        // One character per ringtone type index, where '1' means used and any other character
        // means unused. For example, "101" marks types 0 and 2 used and type 1 unused. A missing
        // key gives "", which leaves ConversionOptions' own defaults.
        for (int i = 0; i < autoGenerateFormats.length(); i++) {
            boolean value = autoGenerateFormats.substring(i,i+1).equals("1");
            options.setOutputFormatUsed(i,value);
        }

        // Each type's options are encoded as one digit each, and ':' ends the type. A value option
        // that is on is followed by ";value!". For example, "01;128!:1:" turns type 0's option 0
        // off, turns option 1 on with value "128", and turns type 1's option 0 on.
        String getFormatsOptionsUsed = getString(props,"formats.options.used","");
        // type and option are cursors into the encoded string: ':' moves to the next type and
        // restarts option at 0.
        int type = 0;
        int option = 0;
        for (int i = 0; i < getFormatsOptionsUsed.length(); i++) {
            // Any exception on one character, such as a missing type or option index or a value
            // with no closing '!', is swallowed and parsing resumes at the next character.
            try {
                String s = getFormatsOptionsUsed.substring(i,i+1);
                if (s.equals(":")) {
                    type++;
                    option = 0;
                } else {
                    boolean value = s.equals("1");
                    RingtoneType t = options.getType(type);
                    if (t.getOption(option) instanceof RingtoneType.ValueOption) {
                        // A value option that is off gets a null value rather than keeping an old
                        // one.
                        String optionValue = null;
                        if (value) {
                            // i+2 skips the digit and the ';' after it, and the value runs up to
                            // the first '!' at or after i. Setting i to that '!' lets the loop's
                            // i++ step past it. For ";128!", the value is "128".
                            optionValue =
                              getFormatsOptionsUsed.substring(i+2,
                              getFormatsOptionsUsed.indexOf("!",i));
                            i = getFormatsOptionsUsed.indexOf("!",i);
                        }
                        ((RingtoneType.ValueOption)t.getOption(option)).setOptionValue(optionValue);
                    }
                    if (value) {
                        // Each digit uses up one option slot, so option moves forward whether the
                        // option is turned on or off.
                        t.getOption(option++).turnOn();
                    } else {
                        t.getOption(option++).turnOff();
                    }
                }
            } catch (Exception ex) {
            }
        }
        //End of options loading
        loadPluginsConfiguration(fromArchive);
    }


    /**
     * Falls back only when the key is absent; a key present with an empty value returns "".
     */
    private String getString(Properties props, String key, String defaultValue) {
        String toBeReturned = props.getProperty(key);
        if (toBeReturned == null) {
            toBeReturned = defaultValue;
        }
        return toBeReturned;
    }

    /**
     * Parses with the pattern MM/dd/yy. A missing key or text that fails to parse returns
     * defaultValue.
     */
    private Date getDate(Properties props, String key, Date defaultValue) {
        Date toBeReturned = defaultValue;
        String dateString = props.getProperty(key);
        if (dateString != null) {
            try {
                toBeReturned = (new SimpleDateFormat("MM/dd/yy")).parse(dateString);
            } catch (ParseException e) {
                // malformed date: keep the default
            }
        }
        return toBeReturned;
    }

    /**
     * A null toArchive writes the file in the newer config directory. Otherwise it creates the zip
     * at toArchive, adds the main entry, and leaves the stream open for plugin entries.
     * FileNotFoundException is rethrown as an IOException with a localised message, and other
     * IOExceptions propagate before plugins are saved.
     */
    public void save(String toArchive) throws IOException {
        ZipOutputStream zos = null;
        // Created before writing so that FileOutputStream on the new path has a directory to open
        // in.
        File configDir = new File(NEW_CONFIG_DIR);
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        try {
            Properties props = new Properties();
            // Key names must match the ones load reads; a renamed key would fall back to its
            // default on the next load.
            props.setProperty("currentDirectory", getCurrentDirectory());
            props.setProperty("amr.decoder.name", getAmrDecoderName());
            props.setProperty("amr.decoder.path", getAmrDecoderPath());
            props.setProperty("amr.encoder.name", getAmrEncoderName());
            props.setProperty("amr.encoder.path",getAmrEncoderPath());
            props.setProperty("mp3.decoder.name", getMp3DecoderName());
            props.setProperty("mp3.decoder.path", getMp3DecoderPath());
            props.setProperty("mp3.encoder.name", getMp3EncoderName());
            props.setProperty("mp3.encoder.path", getMp3EncoderPath());
            props.setProperty("amrwb.decoder.name", getAmrWbDecoderName());
            props.setProperty("amrwb.decoder.path", getAmrWbDecoderPath());
            props.setProperty("amrwb.encoder.name", getAmrWbEncoderName());
            props.setProperty("amrwb.encoder.path", getAmrWbEncoderPath());
            props.setProperty("cmx.encoder.name", getCmxEncoderName());
            props.setProperty("cmx.encoder.path",getCmxEncoderPath());
            props.setProperty("qcp.decoder.name", getQcpDecoderName());
            props.setProperty("qcp.decoder.path", getQcpDecoderPath());
            props.setProperty("qcp.encoder.name", getQcpEncoderName());
            props.setProperty("qcp.encoder.path", getQcpEncoderPath());
            props.setProperty("aac.decoder.name", getAacDecoderName());
            props.setProperty("aac.decoder.path", getAacDecoderPath());
            props.setProperty("aac.encoder.name", getAacEncoderName());
            props.setProperty("aac.encoder.path", getAacEncoderPath());

            // Numbers and booleans are written with +"" so that load's Integer.parseInt and "true"
            // comparison read them back unchanged.
            props.setProperty("output.target",options.getTarget()+"");
            props.setProperty("output.same.folder",options.isTargetSameFolder()+"");
            props.setProperty("output.sort.by.formats",options.isSortByFormats()+"");
            props.setProperty("output.path",options.getOutputPath());
            props.setProperty("output.archive",options.getArchiveName());
            props.setProperty("limit.size",options.isSizeLimited()+"");
            props.setProperty("limit.size.value",options.getSizeLimit()+"");
            props.setProperty("limit.time",options.isTimeLimited()+"");
            props.setProperty("limit.time.start",options.getTimeLimitLeft()+"");
            props.setProperty("limit.time.end",options.getTimeLimitRight()+"");
            props.setProperty("limit.time.fade",options.getFadeTime()+"");
            props.setProperty("limit.channels",options.isChannelLimited()+"");
            props.setProperty("limit.channels.count",options.getChannelLimit()+"");
            props.setProperty("limit.tracks",options.isTrackLimited()+"");
            props.setProperty("limit.tracks.count",options.getTrackLimit()+"");
            props.setProperty("limit.trim",options.isTrimmed()+"");
            // Only the language code is kept, which is all load passes back to the Locale
            // constructor.
            props.setProperty("gui.language",options.getLocalizer().getCurrentLocale().getLanguage());
            props.setProperty("persussions.mono",options.isPercussionsMono()+"");
            props.setProperty("limit.percussions.count",options.getPercussionInstrumentsLimit()+"");
            props.setProperty("output.ringtone.nonuntitled",options.isNonUntitled()+"");
            props.setProperty("limit.vibratones",options.isVibratones()+"");
            props.setProperty("limit.changed.volume",options.isVolumeChanged()+"");
            props.setProperty("limit.volume.string",options.getVolumeString()+"");
            //Internal options
            props.setProperty("internal.application.starts.first.time",
              options.isApplicationStartsFirstTimeFlag()+"");
            // Same MM/dd/yy pattern as getDate, so the date survives a save and load at day
            // precision.
            props.setProperty("internal.last.request.date.server",
              (new SimpleDateFormat("MM/dd/yy")).format(options.getLastDateRequestToServer())+"");
            props.setProperty("internal.last.version.server",
              options.getLastVersionOnServer()+"");
            props.setProperty("internal.check.update",
              options.isCheckUpdateFlag()+"");

            //Saving options
            StringBuffer autoGenerateFormats = new StringBuffer();
        // One digit per type, matching the decoding loop in load.
        for (int i = 0; i < options.getTypes().length; i++) {
            autoGenerateFormats.append(
              options.isOutputFormatUsed(i)?
                  "1":
                  "0"
                  );
        }
        props.setProperty("formats.used",autoGenerateFormats.toString());

        StringBuffer getFormatsOptionsUsed = new StringBuffer();
        // Mirrors the decoder in load: one digit per option, ";value!" after an enabled value
        // option, and ':' after every type, including the last. Because load reads a value up to
        // the next '!', the value text must not contain '!'.
        for (int i = 0; i < options.getTypes().length; i++) {
            RingtoneType rt = options.getType(i);
            for (int j = 0; j < rt.getOptionCount(); j++) {
                boolean optionUsed = rt.getOption(j).isUsed();
                getFormatsOptionsUsed.append(optionUsed?"1":"0");
                if ((optionUsed) &&
                  (rt.getOption(j) instanceof RingtoneType.ValueOption)
                  ) {
                    getFormatsOptionsUsed.append(";").
                      append(((RingtoneType.ValueOption)rt.getOption(j)).getOptionValue()).append("!");
                }
            }
            getFormatsOptionsUsed.append(":");
        }
        props.setProperty("formats.options.used",getFormatsOptionsUsed.toString());
        // Disk mode writes the file directly; no zip stream is created, so zos stays null.
        if (toArchive == null) {
            FileOutputStream fos = new FileOutputStream(NEW_CONFIG_PATH);
            props.store(fos, "Ringtone Creator Config");
            fos.close();
        } else {
            // The main entry goes in first under CONFIG_FILE, the name load asks unzip for. The
            // stream stays open because the plugins add their entries next.
            zos = new ZipOutputStream(new FileOutputStream(toArchive));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            props.store(baos, "Ringtone Creator Config");
            zip(zos,baos.toByteArray(),CONFIG_FILE);
        }
        } catch (FileNotFoundException ex) {
            // Message text comes from options' localisation, so options must be set at this point.
            throw new IOException(getOptions().getString("TEXT_ERROR_SAVING_CONFIG"));
        }
        // Reached only when no exception was thrown above; in archive mode this call also closes
        // the zip.
        savePluginsConfiguration(toArchive, zos);
    }

  /**
   * Writes each loaded plugin's parameters to a file named after the plugin with a .cfg suffix,
   * either in the newer config directory or as an entry in the open zip. An IOException for one
   * plugin is swallowed so the rest are still saved.
   */
  private void savePluginsConfiguration(String toArchive, ZipOutputStream zos) {
    //Now we should try to save plugins configuration
    Plugin[] plugins = PluginManager.getLoadedPlugins();
    for (int i = 0; i < plugins.length; i++) {
      try {
        FileOutputStream fos = null;
        if (toArchive == null) {
          fos = new FileOutputStream(NEW_CONFIG_DIR+plugins[i].getName()+".cfg");
          plugins[i].getParameters().
            store(fos,"Ringtone Creator Config");
          fos.close();
        } else {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          plugins[i].getParameters().store(baos, "Ringtone Creator Config");
          zip(zos, baos.toByteArray(), plugins[i].getName()+".cfg");
        }
      } catch (IOException e) {
      }
    }
    // Closing finishes the archive; in disk mode zos is null and no stream exists.
    if (toArchive != null) {
      try {
        zos.close();
      } catch (IOException e2) {
      }
    }
  }

  /**
   * For each loaded plugin, reads its .cfg file from the old directory if that file exists,
   * otherwise from the new one, or from the archive. The plugin receives the file properties
   * together with the JVM system properties, so any overriding is left to the plugin.
   */
  private void loadPluginsConfiguration(String _fromArchive) {
    Plugin[] plugins = PluginManager.getLoadedPlugins();
    Properties props = new Properties();
    Properties systemProperties = System.getProperties();
    for (int i = 0; i < plugins.length; i++) {
      // Old-directory name is tried first, so a plugin file left there is read once before that
      // directory is deleted below.
      String fileName = CONFIG_DIR+plugins[i].getName()+".cfg";
      try {
        File f = new File(fileName);
        InputStream is = null;
        if (_fromArchive == null) {
            if (f.exists()) {
                is = new FileInputStream(fileName);
            } else {
                is = new FileInputStream(NEW_CONFIG_DIR+plugins[i].getName()+".cfg");
            }
            props.load(is);
            is.close();
        } else {
            is = unzip(_fromArchive,plugins[i].getName()+".cfg");
            // A missing archive entry is turned into an IOException so the catch skips
            // setParameters for that plugin only.
            if (is == null) {
                throw new IOException(plugins[i].getName()+".cfg");
            }
            props.load(is);
        }

        // PluginException and IOException are both absorbed per plugin, so one failing plugin does
        // not stop the others from loading.
        plugins[i].setParameters(props,systemProperties);
      } catch (IOException e) {
      }
      catch (PluginException ex) {
      }
    }
    // Runs after all plugins have been read, in both disk and archive mode. It removes the whole
    // older parent directory, which contains CONFIG_DIR, so later loads fall through to the new
    // location.
    File oldConfigDirFile = new File(System.getProperty("user.home")+"/Application data/Unwired Technologies");
    if (oldConfigDirFile.exists()) {
        deleteDir(oldConfigDirFile);
    }
  }

     //check if source is a non-negative integer number and, if checkForMax is set, not above max
    private boolean isNonNegativeNumber(String source, int min, int max, boolean checkForMax){
        // value must parse as an int and be at least 0. With checkForMax set, it must also be at
        // most max, and min only enters the min <= max test. For example, ("17", 1, 16, true)
        // gives false, ("16", 1, 16, true) gives true, and ("-1", 0, 0, false) gives false.
        try {
            int value = Integer.parseInt(source);
            if (value < 0) {
                return false;
            }
            if (checkForMax) {
                return ((min <= max) && (value<=max));
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Exact, case-sensitive match on five two-letter codes; "EN" or "en_US" is rejected.
     */
    private boolean isSupportedLocale(String locale){
        return ((locale.equals("en"))||
          (locale.equals("de"))||
          (locale.equals("es"))||
          (locale.equals("it"))||
          (locale.equals("ru")));
    }

    /**
     * Deletes depth first: children go before their directory, and a plain file is deleted
     * directly. It returns false at the first child that cannot be deleted and leaves the
     * remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Scans the archive for an entry whose name equals unzip exactly. On a match it returns that
     * entry's stream and keeps the ZipFile open, because the stream reads through it. It returns
     * null when nothing matches or when the archive cannot be opened, in which case the stack
     * trace is printed.
     */
    public InputStream unzip(String sourceZipFile, String
        unzip) throws IOException{
        try {
            ZipFile zipFile = new ZipFile(sourceZipFile);
            Enumeration entries = zipFile.entries();

            ZipEntry entry = null;
            while(entries.hasMoreElements()) {
                entry = (ZipEntry)entries.nextElement();
                if (entry.getName().equals(unzip)) {
                    return (zipFile.getInputStream(entry));
                }
            }
            zipFile.close();
        } catch(IOException ioe) {
            ioe.printStackTrace();
            return (null);
        }

        return (null);
    }

    /**
     * Adds one entry holding all of data, then closes the entry so that another putNextEntry can
     * follow on the same stream. The caller closes the stream itself.
     */
    public void zip(ZipOutputStream out,byte[] data,String fileToBeZipped) throws IOException{
        ZipEntry entry = new ZipEntry(fileToBeZipped);
        // Size is set from the full byte array because the whole array is written below in a
        // single call.
        entry.setSize(data.length);

        // Insert the zip entry in the stream
        out.putNextEntry(entry);
        out.write(data,0,data.length);
        out.closeEntry();
    }
}
