/*
 * Decodes a base64 ringtone from an HTTP request, opens it in its input format, applies a
 * pipe-separated list of edit actions, converts it to the requested output format and writes a
 * small binary frame back. init copies servlet init parameters into JVM-wide system properties and
 * then initialises the plugins, which the container does before any call to service. service
 * checks the parameters in a fixed order, sends SAMPLE= requests to processPCMRequest, edits
 * through process and limitRingtoneByTime, converts through convertToBytes, and rejects silent
 * results with hasOnlyNonHearableNotes and its two type classifiers. Every failure goes through
 * error, which writes a 0xFF-prefixed frame; the servlet instance's monitor is the only
 * per-instance state, used to run synthesis one request at a time.
 */
package com.norvitra.rtcreator.servlet;

import com.norvitra.common.IOUtils;
import com.norvitra.common.NumericUtils;
import com.norvitra.common.StringUtils;
import com.norvitra.common.Version;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.Sample;
import com.norvitra.rtcreator.codecs.SPMIDIParser;
import com.norvitra.rtcreator.plugins.TransformerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Outline of the protocol is:
 * <p/>
 * REQUEST FORMAT: (filename=<src filename>|format=<src format>)&ringtone=<ringtone bytes specified in the BASE64 format>
 * &[outformat=<output format>&][options=<output format options>&][actions=<action 1>|<action 2>|...|<action n>]
 * <p/>
 * RESPONSE IN CASE OF A NORMAL PROCESSING:    0 | <stripped flags> | <output ringtone bytes> | <song duration in milliseconds represented by 4 bytes>
 * RESPONSE IN CASE OF AN ERROR:               (0xFF)  | <response status> | <error message>
 */

public class ConversionServlet extends HttpServlet {

  /**
   * Each property is global to the JVM, so every component in it sees the same codec, DLS bank and
   * plugin settings. System.setProperty rejects a null value, so each init parameter is passed
   * through StringUtils.isNull before it is stored. initializePlugins is called only after every
   * property, rtc.plugins.path included, has been set.
   */
  public void init() throws ServletException {
    //set system properties for the codecs, the DLS bank, the synthesis and the plugins
    System.setProperty("rtc.converter.amr.name", StringUtils.isNull(getInitParameter("rtc.converter.amr.name")));
    System.setProperty("rtc.converter.amr.path", StringUtils.isNull(getInitParameter("rtc.converter.amr.path")));
    System.setProperty("rtc.parser.amr.name", StringUtils.isNull(getInitParameter("rtc.parser.amr.name")));
    System.setProperty("rtc.parser.amr.path", StringUtils.isNull(getInitParameter("rtc.parser.amr.path")));
    System.setProperty("rtc.converter.mp3.name", StringUtils.isNull(getInitParameter("rtc.converter.mp3.name")));
    System.setProperty("rtc.converter.mp3.path", StringUtils.isNull(getInitParameter("rtc.converter.mp3.path")));
    System.setProperty("rtc.parser.mp3.name", StringUtils.isNull(getInitParameter("rtc.parser.mp3.name")));
    System.setProperty("rtc.parser.mp3.path", StringUtils.isNull(getInitParameter("rtc.parser.mp3.path")));
    System.setProperty("rtc.dls.bank.path", StringUtils.isNull(getInitParameter("rtc.dls.bank.path")));
    System.setProperty("rtc.synthesis.frequency", StringUtils.isNull(getInitParameter("rtc.synthesis.frequency")));
    System.setProperty("rtc.plugins.path", StringUtils.isNull(getInitParameter("rtc.plugins.path")));
    //PATHS FOR NEW CODECS
    System.setProperty("rtc.converter.amrwb.name", StringUtils.isNull(getInitParameter("rtc.converter.amrwb.name")));
    System.setProperty("rtc.converter.amrwb.path", StringUtils.isNull(getInitParameter("rtc.converter.amrwb.path")));
    System.setProperty("rtc.parser.amrwb.name", StringUtils.isNull(getInitParameter("rtc.parser.amrwb.name")));
    System.setProperty("rtc.parser.amrwb.path", StringUtils.isNull(getInitParameter("rtc.parser.amrwb.path")));
    System.setProperty("rtc.converter.qcp.name", StringUtils.isNull(getInitParameter("rtc.converter.qcp.name")));
    System.setProperty("rtc.converter.qcp.path", StringUtils.isNull(getInitParameter("rtc.converter.qcp.path")));
    System.setProperty("rtc.parser.qcp.name", StringUtils.isNull(getInitParameter("rtc.parser.qcp.name")));
    System.setProperty("rtc.parser.qcp.path", StringUtils.isNull(getInitParameter("rtc.parser.qcp.path")));
    System.setProperty("rtc.converter.aac.name", StringUtils.isNull(getInitParameter("rtc.converter.aac.name")));
    System.setProperty("rtc.converter.aac.path", StringUtils.isNull(getInitParameter("rtc.converter.aac.path")));
    System.setProperty("rtc.parser.aac.name", StringUtils.isNull(getInitParameter("rtc.parser.aac.name")));
    System.setProperty("rtc.parser.aac.path", StringUtils.isNull(getInitParameter("rtc.parser.aac.path")));
    //initialise plugins
    RingtoneConstants.initializePlugins();
  }

  /**
   * Example flow: format=MIDI, ringtone=<base64>, outformat=NOKIA, actions=TP4|LI500 opens a MIDI
   * ringtone, truncates polyphony to 4, limits it to 500, converts it and replies 0, the stripped
   * flag, the NOKIA bytes and a 4-byte duration. Each failed check sends one error frame and
   * returns, so the order of the checks decides which status code a client sees.
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    log("Request to RTC v." + Version.getVersion("rtcreator") + "." + Version.getBuild("rtcreator"));
    // Stays 0 on the success path and becomes the first byte of the normal response, which sets it
    // apart from the 0xFF error marker.
    int errCode = 0;
    // nolength=true leaves out the trailing 4-byte duration, so clients must know whether they
    // asked for it before they parse the frame.
    boolean nolength = "true".equals(request.getParameter("nolength"));
    //actual protocol implementation follows
    String isalive = request.getParameter("isalive");
    // A liveness probe with any non-empty value returns before any other parameter is read; its
    // reply is the five ASCII bytes with no status prefix.
    if (isalive != null && !isalive.equals("")) {
      response.setHeader("Content-length", "5");
      response.getOutputStream().write("ALIVE".getBytes());
      response.getOutputStream().flush();
      return;
    }

    String inFormat = "";
    String format = request.getParameter("format");         //nokia, ems, aiff, mp3, amr, etc.
    // An explicit format always wins, and the filename is used only when format is missing or
    // empty.
    if (format == null || format.equals("")) {
      String filename = request.getParameter("filename");  //if not specified that the format parameter must be defined
      if (filename == null) {
        error(response, 1, "Either the filename or the format parameter must be specified");
        return;
      }
      log("filename provided: " + filename);
      // Takes the text after the last dot; with no dot lastIndexOf gives -1, so the whole name
      // becomes the extension. "song.mid" gives "mid" and then "MIDI", and an unknown extension
      // gives "", which the next check rejects with code 2.
      format = filenameToFormat(filename.substring(filename.lastIndexOf(".") + 1));
    }

    if (format.equals("")) {
      error(response, 2, "Either the filename or the format parameter must be specified and be correct");
      return;
    }

    // Code 10 means the parser for the input format has an empty second entry in its Environment
    // configuration; each check runs only when the input format names that codec.
    if (format.equals("MP3") && Environment.getMP3ParserConfig()[1].equals("")) {
      error(response, 10, "MP3 parser misconfigured");
      return;
    }

    if (format.equals("AMR") && Environment.getAMRParserConfig()[1].equals("")) {
      error(response, 10, "AMR parser misconfigured");
      return;
    }
    if (format.equals("AMR-WB") && Environment.getAMRWBParserConfig()[1].equals("")) {
      error(response, 10, "AMR-WB parser misconfigured");
      return;
    }
    if (format.equals("QCP") && Environment.getQCPParserConfig()[1].equals("")) {
      error(response, 10, "QCP parser misconfigured");
      return;
    }
    if (format.equals("AAC") && Environment.getAACParserConfig()[1].equals("")) {
      error(response, 10, "AAC parser misconfigured");
      return;
    }

    String ringtone = request.getParameter("ringtone");
    if (ringtone == null) {
      error(response, 3, "The ringtone contents must not be empty");
      return;
    }

    // An empty parameter or input that does not decode gives null or zero bytes, and both are
    // rejected with code 4.
    byte[] ringtoneBytes = IOUtils.base64ToByteArray(ringtone); //byte[] contents of the ringtone

    if (ringtoneBytes == null || ringtoneBytes.length == 0) {
      error(response, 4, "The ringtone must be encoded in the BASE64 format");
      return;
    }

    String actions = request.getParameter("actions");          //e.g. TP - truncate polyphony, TC - truncate channels, LI - limit(in bytes), LT - limit time in milliseconds, SN - song name
    if (actions == null) {
      actions = "";
    }

    //EXTRACT A PCM SAMPLE OUT OF THE SPECIFIED RINGTONE
    if (actions.indexOf("SAMPLE=") != -1) {
      // Any "SAMPLE=" anywhere in actions sends the whole request to sample extraction, and
      // outformat, options and every other action are then ignored.
      processPCMRequest(request, response, ringtoneBytes, format);
      return;
    }

    // StringTokenizer skips empty tokens, so "TP4||LI500" yields just the two actions TP4 and
    // LI500.
    StringTokenizer st = new StringTokenizer(actions, "|");
    String[] actionsArray = new String[st.countTokens()];
    for (int i = 0; i < actionsArray.length; i++) {
      actionsArray[i] = st.nextToken();
    }

    boolean getDurationOnly = false; //flag that is set to true only if the GD action is specified
    for (int i = 0; i < actionsArray.length; i++) {
      // This is a prefix match, so any token that begins with GD turns the request into a
      // duration-only query.
      if (actionsArray[i].startsWith("GD")) {
        getDurationOnly = true;
        break;
      }
    }

    String outputFormat = request.getParameter("outformat");
    String options = request.getParameter("options");          // formatting options
    if (options == null) {
      options = "";
    }

    // An output format may be left out only for a GD request, which produces no ringtone bytes.
    if (outputFormat == null) {
      if (!getDurationOnly) {
        error(response, 5, "Output format must be specified");
        return;
      }
    } else {
      // Code 11 is the converter counterpart of code 10 and is checked only for the output format
      // actually requested.
      if (outputFormat.equals("MP3") && Environment.getMP3ConverterConfig()[1].equals("")) {
        error(response, 11, "MP3 converter misconfigured");
        return;
      }
      if (outputFormat.equals("AMR") && Environment.getAMRConverterConfig()[1].equals("")) {
        error(response, 11, "AMR converter misconfigured");
        return;
      }
      if (outputFormat.equals("AMR-WB") && Environment.getAMRWBConverterConfig()[1].equals("")) {
        error(response, 11, "AMR-WB converter misconfigured");
        return;
      }
      if (outputFormat.equals("QCP") && Environment.getQCPConverterConfig()[1].equals("")) {
        error(response, 11, "QCP converter misconfigured");
        return;
      }
      if (outputFormat.equals("AAC") && Environment.getAACConverterConfig()[1].equals("")) {
        error(response, 11, "AAC converter misconfigured");
        return;
      }
      // The output format and its options are joined with one space, so outformat=SMAF with
      // options=MA3 gives "SMAF MA3"; with no options trim drops the trailing space and leaves
      // "SMAF". Code below splits this string on the space again.
      outputFormat += " " + options;
      outputFormat = outputFormat.trim();
    }

    try {
      log("Opening a ringtone in the format: " + format);
      Ringtone ringtoneObject = null;

      try {
        // A GD request on MIDI input skips parsing and uses an empty MonoRingtone, because the
        // duration for MIDI is read from the raw bytes by SPMIDIParser further down.
        if (getDurationOnly && format.equals("MIDI")) {
          ringtoneObject = new MonoRingtone();
        } else {
          // Any exception while parsing is reported as code 6 rather than the generic code 7 of
          // the outer handler.
          ringtoneObject = Ringtone.openRingtone(format, ringtoneBytes);
        }
      } catch (Exception e) {
        log("Error opening the ringtone: " + e.toString());
        error(response, 6, "Invalid ringtone");
        return;
      }
      //set the name of the ringtone if empty
      String filename = request.getParameter("filename");
      // The path and the last extension are stripped, so "C:\tones\my.song.mid" becomes "my.song".
      // The name is applied only when the parsed song name is empty or "Untitled".
      if (filename != null && !filename.equals("")) {
        String newSongName = filename;
        if (newSongName.indexOf("/") != -1) {
          newSongName = newSongName.substring(newSongName.lastIndexOf("/") + 1);
        }
        if (newSongName.indexOf("\\") != -1) {
          newSongName = newSongName.substring(newSongName.lastIndexOf("\\") + 1);
        }
        if (newSongName.lastIndexOf(".") >= 0) {
          newSongName = newSongName.substring(0, newSongName.lastIndexOf("."));
        }
        if (ringtoneObject.getSongName().equals("") || ringtoneObject.getSongName().equalsIgnoreCase("Untitled")) {
          ringtoneObject.setSongName(newSongName);
        }
      }
      // Second response byte: 0 when nothing was dropped, 2 when polyphony was reduced, 10 plus n
      // when the input carries n PCM samples.
      byte stripped = 0;
      log("Processing a ringtone...");
      // The clone is taken before process runs because SN and VO change the object in place and
      // other actions may return new objects; the untouched copy is needed to compare polyphony
      // and samples afterwards.
      Ringtone origRingtone = (Ringtone) ringtoneObject.clone();
      if (!getDurationOnly) { // these actions need to be performed only when getDurationOnly is false
        ringtoneObject = process(ringtoneObject, actionsArray, outputFormat);
      }

      //flag the parts that are stripped in the output: 2 = polyphony, 10 + n = n PCM samples
      if (origRingtone.getPolyphonyLevel() > ringtoneObject.getPolyphonyLevel()) {
        stripped = 2;
      }
      // Samples are read from the original, so any input with PCM samples sets the flag to 10 plus
      // n and replaces a 2 set above; three samples give 13. The cast to byte narrows the count.
      Sample[] samples = origRingtone.getPCMSamples();
      if (samples != null && samples.length != 0) {
        stripped = (byte) (10 + samples.length);
      }

      log("Converting a ringtone back");
      log("Output format is: " + outputFormat);
      byte[] tempRingtone = null;

      //GD specified?
      if (!getDurationOnly) {
        tempRingtone = convertToBytes(outputFormat, ringtoneObject);
      } else {
        // GD produces no ringtone bytes, only the status, flag and duration.
        tempRingtone = new byte[0];
      }
      log("Output size: " + tempRingtone.length);
      //check if the ringtone contains only silent pauses
      if (!getDurationOnly && hasOnlyNonHearableNotes(ringtoneObject, format, outputFormat, options)) {
        error(response, 12, "The output ringtone doesn't contain hearable notes");
        return;
      }
      // The whole success frame is built in memory so its exact length can go into Content-length
      // before anything is written.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(errCode);   //general errcode
      baos.write(stripped);

      //the ringtone bytes are skipped if the output is empty
      boolean causeEmpty = false;
      if (!getDurationOnly) {
        //PCM samples are stripped or the ringtone is a PCM one
        if (stripped > 9 || ringtoneObject instanceof PCMRingtone) {

          // The first token is the base format and the second is the first option only; "SMAF MA3"
          // gives SMAF and MA3, while "NOKIA" gives an empty option.
          StringTokenizer stOut = new StringTokenizer(outputFormat, " ");
          String formatOut = stOut.nextToken();
          String optOut = stOut.countTokens() > 0 ? stOut.nextToken() : "";
          // The output format picks which duration counts: getDuration(true) for these audio
          // formats, the larger of both for MA2 or MA3 options or CMX, and getDuration(false)
          // otherwise. A zero result leaves out the ringtone bytes and forces the reported
          // duration to 0.
          if (StringUtils.in(formatOut, new String[]{"WAVE", "AMR", "AU", "MP3", "QCP", "AMR-WB", "AAC"})) {
            if (ringtoneObject.getDuration(true) == 0) {
              causeEmpty = true;
            }
          } else if (StringUtils.in(optOut, new String[]{"MA2", "MA3"}) || formatOut.equals("CMX")) {
            if (Math.max(ringtoneObject.getDuration(true), ringtoneObject.getDuration(false)) == 0) {
              causeEmpty = true;
            }
          } else {
            if (ringtoneObject.getDuration(false) == 0) {
              causeEmpty = true;
            }
          }

          if (!causeEmpty) {
            baos.write(tempRingtone);
          }
        } else {
          // With no stripped samples and no PCMRingtone, the converted bytes are written even when
          // they are empty.
          baos.write(tempRingtone);
        }
      }

      int songDuration = 0;
      //if the ringtone data is an empty set the song length accordingly
      if (!causeEmpty) {
        // MIDI input is timed from the original bytes, so LT and TR edits do not change the
        // duration reported for MIDI; every other format uses the processed ringtone.
        if ("MIDI".equals(format)) {
          songDuration = new SPMIDIParser().getDuration(ringtoneBytes);
        } else {
          songDuration = ringtoneObject.getDuration();
        }
      }

      if (!nolength) {
        // Four bytes as produced by NumericUtils.intToBytes; the byte order is whatever that
        // helper writes.
        baos.write(NumericUtils.intToBytes(songDuration));   //song duration size 4 bytes = 32 bits = an int
      }

      OutputStream os = response.getOutputStream();

      byte[] toOS = baos.toByteArray();
      response.setHeader("Content-length", Integer.toString(toOS.length));
      os.write(toOS);
      os.flush();
    } catch (Exception e) {
      // Any exception from processing, conversion or writing is logged three ways and reported as
      // code 7.
      log("Conversion error occured!");
      log("str:  " + e.toString());
      log("msg:  " + e.getMessage());
      log("name: " + e.getClass().getName());
      error(response, 7, "Error occured during conversion. Please check the output format");
      return;
    }

  }

  /**
   * Synthesis runs while holding this servlet instance's monitor, so two requests to the same
   * instance never synthesise at once, while conversions that need no synthesis run concurrently.
   * The start time is logged on both lines so the two log entries can be matched up.
   */
  private byte[] convertToBytes(String outputFormat, Ringtone ringtoneObject) {
    byte[] tempRingtone;
    if (isSyntesisNeeded(ringtoneObject, outputFormat)) {
      synchronized (this) { // synthesis is run one request at a time
        long start = System.currentTimeMillis();
        log("Starting synthesis at " + start);
        tempRingtone = ringtoneObject.getRingtoneBytes(outputFormat);
        log("Finishing synthesis started at " + start);
      }
    } else {
      tempRingtone = ringtoneObject.getRingtoneBytes(outputFormat);
    }
    return tempRingtone;
  }

  private boolean isSyntesisNeeded(Ringtone ringtoneObject, String outputFormat) {
    String[] oldFormats = new String[]{"AIFF", "AU", "AMR", "AMR-WB", "FLASH", "MP3", "WAVE", "QCP", "AAC"};
    String baseFormat = RingtoneConstants.getFormatBase(outputFormat);
    // Synthesis is needed only when the base output format is one of the audio formats and the
    // ringtone is not already a PCMRingtone; a PCM ringtone converted to WAVE therefore skips the
    // lock.
    boolean syntesisNeeded = StringUtils.in(baseFormat, oldFormats) && !(ringtoneObject instanceof PCMRingtone);
    return syntesisNeeded;
  }

  /**
   * Nothing is released here; the system properties and plugins set up in init stay in the JVM.
   */
  public void destroy() {

  }

  /**
   * Sends an error frame with status 0.
   */
  private void error(HttpServletResponse response, String msg) {
    error(response, 0, msg);
  }

  /**
   * The frame is 0xFF, the status narrowed to one byte, then the message bytes, with
   * Content-length set to match. Exceptions while writing are swallowed, so callers simply return
   * after calling this.
   */
  private void error(HttpServletResponse response, int errcode, String msg) {
    log(msg);
    try {
      // The array is sized by character count; the messages used in this class are plain ASCII, so
      // this equals the length of getBytes().
      byte[] response_err = new byte[msg.length() + 2];
      response_err[0] = (byte) 0xFF;
      response_err[1] = (byte) errcode;
      System.arraycopy(msg.getBytes(), 0, response_err, 2, response_err.length - 2);
      response.setHeader("Content-length", Integer.toString(response_err.length));
      response.getOutputStream().write(response_err);
      response.getOutputStream().flush();
    } catch (Exception e) {
    }
  }

  private String filenameToFormat(String extension) {
    // Matching ignores case, and several extensions share a format: "OTT", "BIN" and "NOKIA" all
    // give NOKIA. Any unlisted extension returns "", which service turns into code 2.
    extension = extension.toUpperCase();
    if (extension.equals("MID") || extension.equals("MIDI")) {
      return "MIDI";
    } else if (extension.equals("MMF")) {
      return "SMAF";
    } else if (extension.equals("RTTTL") || extension.equals("RTX") || extension.equals("TXT")) {
      return "RTTTL";
    } else if (extension.equals("IMY")) {
      return "IMELODY";
    } else if (extension.equals("EMY")) {
      return "EMELODY";
    } else if (extension.equals("SAGEM")) {
      return "SAGEM";
    } else if (extension.equals("NOKIA") || extension.equals("OTT") || extension.equals("BIN")) {
      return "NOKIA";
    } else if (extension.equals("NOKTXT")) {
      return "NOKIATXT";
    } else if (extension.equals("RMI") || extension.equals("RMID")) {
      return "RMID";
    } else if (extension.equals("WAVE") || extension.equals("WAV")) {
      return "WAVE";
    } else if (extension.equals("AU")) {
      return "AU";
    } else if (extension.equals("MP3")) {
      return "MP3";
    } else if (extension.equals("AMR")) {
      return "AMR";
    } else if (extension.equals("AWB")) {
      return "AMR-WB";
    } else if (extension.equals("QCP")) {
      return "QCP";
    } else if (extension.equals("PMD")) {
      return "CMX";
    } else if (extension.equals("AAC")) {
      return "AAC";
    }
    return "";
  }

  /**
   * Actions run in the order given, and each may return a new Ringtone, so "LT30000|TR" and
   * "TR|LT30000" can differ. SN and VO change the current object in place, and unknown tokens such
   * as GD are ignored.
   */
  private Ringtone process(Ringtone ringtone, String[] actions, String outputFormat) {
    Ringtone out = ringtone;
    for (int i = 0; i < actions.length; i++) {
      // The number after a two-letter prefix is read by getNumber, so "TP4" gives 4, while "TP" or
      // "TPx" gives 1.
      if (actions[i].startsWith("TP")) {            // TP<max number of polyphony>
        out = out.truncatePolyphonyLevel(getNumber(actions[i], 2));
      } else if (actions[i].startsWith("TC")) {     // TC<number of channels>
        out = out.truncateChannels(getNumber(actions[i], 2));
      } else if (actions[i].startsWith("LI")) {     // LI<max number bytes>
        out = out.limit(getNumber(actions[i], 2));
      } else if (actions[i].startsWith("LT")) {     // LT<max number of milliseconds>
        out = limitRingtoneByTime(out, actions[i]);
      } else if (actions[i].startsWith("SN")) {     // SN<song name>
        // Everything after SN is the name; it cannot contain '|', because that character separates
        // the actions.
        out.setSongName(actions[i].substring(2));
      } else if (actions[i].startsWith("LS")) {     //LS<max number of bytes in the output format>
        log("Limiting ringtone to " + getNumber(actions[i], 2) + " bytes in " + outputFormat + " format");
        // Unlike LI, this limit is measured in the output format, and the string passed on
        // includes any options.
        out = out.limit(outputFormat, getNumber(actions[i], 2));
        log("Limiting done");
      } else if (actions[i].startsWith("VO")) {     //VO<song volume>
        out.setSongVolume(getNumber(actions[i], 2));
      } else if (actions[i].startsWith("TR")) {     //TR - trim
        log("Trimming ringtone...");
        out = out.trim();
      }
    }
    return out;
  }

  /**
   * "LT5000" keeps the first 5000 ms. "LT1000:4000" splits into "LT1000" and "4000", giving
   * limitTime(1000, 4000). "LT1000:" yields one token and limits from 1000 to the full duration.
   * The start token still carries the LT prefix and is read from index 2, while the end token is
   * read from index 0.
   */
  private Ringtone limitRingtoneByTime(Ringtone ringtone, String str) {
    Ringtone tone = ringtone;
    if (str != null) {
      if (str.indexOf(":") == -1) {     // LT<max number of milliseconds>
        tone = ringtone.limitTime(getNumber(str, 2));
      } else {                               // can be one of the following: LT[moment of time]:[moment of time] or LT[moment of time]
        StringTokenizer st = new StringTokenizer(str, ":");

        String startTimeStr = st.nextToken();
        String endTimeStr = null;

        if (st.hasMoreTokens()) {
          endTimeStr = st.nextToken();
        }

        if (startTimeStr == null) {
          if (endTimeStr != null) {
            tone = ringtone.limitTime(getNumber(endTimeStr, 0));
          }
        } else {
          if (endTimeStr == null) {
            tone = ringtone.limitTime(getNumber(startTimeStr, 2), ringtone.getDuration());
          } else {
            tone = ringtone.limitTime(getNumber(startTimeStr, 2), getNumber(endTimeStr, 0));
          }
        }

      }
    }

    return tone;
  }

  /**
   * Parses the text from index onward and returns 1 on any failure, including an empty or
   * non-numeric tail or an index past the end.
   */
  private int getNumber(String pattern, int index) {
    int number = 1;
    try {
      number = Integer.parseInt(pattern.substring(index));
    } catch (Exception e) {
    }
    return number;
  }

  /**
   * Called only when actions contains "SAMPLE=", so actions is non-null. "TP4|SAMPLE=2|LI100"
   * selects sample 2, and an unparsable number falls back to 0, the first sample.
   */
  public void processPCMRequest(HttpServletRequest request, HttpServletResponse response, byte[] ringtoneBytes, String format) throws ServletException, IOException {
    final String TOKEN = "SAMPLE=";
    String actions = request.getParameter("actions");
    String sampleNumberStr = actions.substring(actions.indexOf(TOKEN) + TOKEN.length());
    if (sampleNumberStr.indexOf("|") > -1) {
      sampleNumberStr = sampleNumberStr.substring(0, sampleNumberStr.indexOf("|"));
    }
    int sampleNumber = 0;
    try {
      sampleNumber = Integer.parseInt(sampleNumberStr);
    } catch (Exception e) {
    }

    Ringtone ringtone = null;
    try {
      // Any parse exception leaves ringtone null and is reported as code 6.
      ringtone = Ringtone.openRingtone(format, ringtoneBytes);
    } catch (Exception e) {
    }
    if (ringtone == null) {
      error(response, 6, "Invalid ringtone");
      return;
    }
    Sample[] pcmSamples = ringtone.getPCMSamples();
    if (pcmSamples == null || pcmSamples.length == 0) {
      error(response, 8, "The ringtone doesn't contain PCM tracks");
      return;
    }
    // Valid indices run from 0 to the sample count minus one; a request for index 3 of a
    // three-sample ringtone gives code 9.
    if (sampleNumber < 0 || sampleNumber > pcmSamples.length - 1) {
      error(response, 9, "Invalid PCM sample number");
      return;
    }
    // Success writes two zero bytes, status and flag, then the sample's toString bytes, with no
    // Content-length and no duration trailer.
    OutputStream os = response.getOutputStream();
    os.write(0);
    os.write(0);
    os.write(pcmSamples[sampleNumber].toString().getBytes());
  }

  /**
   * Returns true when the conversion would leave nothing audible: PCM or pcm_mixed input to a
   * note, mono or pcm_note output; any specials input; note, mono, specials or drums_only input to
   * a pcm or pcm_note output when no synthesiser plugin is loaded; and drums_only input to mono.
   * PCM input converted to MIDI, whose type is note, is one such true case.
   */
  public boolean hasOnlyNonHearableNotes(Ringtone toneObject, String inFormat, String outFormat, String outFormatOptions) {
    String inputRingtoneType = getRingtoneType(toneObject, outFormatOptions);
    String outputRingtoneType = getRingtoneTypeBySpecificFormat(RingtoneConstants.getFormatBase(outFormat));
    //working with specific cases such as mono input, note output etc.
    log("input type: " + inputRingtoneType);
    log("output type:" + outputRingtoneType);
    // A null result is treated as having no synthesiser, which makes note-based input to PCM
    // output count as silent.
    TransformerPlugin synthPlugin = (TransformerPlugin) PluginManager.getPlugin("WavetableSynthesiser");
    if ((inputRingtoneType.equals("pcm") || inputRingtoneType.equals("pcm_mixed")) && (outputRingtoneType.equals("note") || outputRingtoneType.equals("mono") || outputRingtoneType.equals("pcm_note"))
      || inputRingtoneType.equals("specials") || ((inputRingtoneType.equals("note") || inputRingtoneType.equals("mono") || inputRingtoneType.equals("specials") || inputRingtoneType.equals("drums_only"))
      && (outputRingtoneType.equals("pcm") || outputRingtoneType.equals("pcm_note")) && synthPlugin == null) ||
      (inputRingtoneType.equals("drums_only") && outputRingtoneType.equals("mono"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Maps a base format name to a category; any unlisted name gives "undefined", which can lead to
   * true above only when the input is specials.
   */
  public String getRingtoneTypeBySpecificFormat(String format) {
    String ringtoneType = "undefined";
    if (format.equals("NOKIA") || format.equals("RTTTL") || format.equals("EMELODY") || format.equals("SAGEM") || format.equals("NOKIATXT") ||
      format.equals("MOTOROLA") || format.equals("EMS") || format.equals("IMELODY")) {
      ringtoneType = new String("mono");
    } else if (format.equals("MIDI") || format.equals("RMID")) {
      ringtoneType = new String("note");
    } else if (format.equals("CMX")) {
      ringtoneType = new String("mixed");
    } else if (format.equals("SMAF")) {
      ringtoneType = new String("mixed");
    } else if (format.equals("WAVE") || format.equals("MP3") || format.equals("AMR") || format.equals("AU") || format.equals("AMR-WB") || format.equals("AIFF") || format.equals("QCP") || format.equals("AAC")) {
      ringtoneType = new String("pcm");
    }
    return ringtoneType;
  }

  //Gets the type of the Ringtone
  public String getRingtoneType(Ringtone ringtone, String formatOptions) {
    // The category comes from the object's class. A PolyRingtone with MA2 or MA3 in the output
    // options and a non-empty PCM score is pcm_mixed when it has no note parts and mixed
    // otherwise. Without those, it is drums_only or note, and any other class stays "undefined".
    String ringtoneType = "undefined";
    if (ringtone instanceof MonoRingtone) {
      if (((MonoRingtone) ringtone).hasOnlySpecialNotes()) {
        ringtoneType = new String("specials");
      } else {
        ringtoneType = new String("mono");
      }
    } else if (ringtone instanceof PolyRingtone) {
      if ((formatOptions.indexOf("MA2") != -1 || formatOptions.indexOf("MA3") != -1)
        && !(((PolyRingtone) ringtone).getPcmScore() == null || ((PolyRingtone) ringtone).getPcmScore().getSampleData().size() == 0)) {
        if ((((PolyRingtone) ringtone).getScore() == null || ((PolyRingtone) ringtone).getScore().getParts().size() == 0)) {
          ringtoneType = new String("pcm_mixed");

        } else {
          ringtoneType = new String("mixed");
        }
      } else if (((PolyRingtone) ringtone).hasOnlyDrumNotes()) {
        ringtoneType = new String("drums_only");
      } else {
        ringtoneType = new String("note");
      }
    } else if (ringtone instanceof PCMRingtone) {
      ringtoneType = new String("pcm");
    }
    return ringtoneType;
  }

}
