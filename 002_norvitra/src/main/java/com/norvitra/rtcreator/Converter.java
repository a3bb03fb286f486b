/*
 * Command-line converter that reads a single ringtone file, a ZIP archive or a directory tree and
 * writes one new ZIP holding each ringtone rendered in many output formats. main parses
 * keyword/value argument pairs into static limit fields, then takes one of three paths, each of
 * which writes a readme entry first and then calls writeEntries once per input file. writeEntries
 * opens the Ringtone, optionally cuts tracks and channels, writes an .info summary, and writes one
 * entry per format through getBytes, which applies the size and time limits to a copy. The limits
 * are static state shared by every call, so they must be set before any conversion starts.
 */
package com.norvitra.rtcreator;

import com.norvitra.common.IOUtils;
import com.norvitra.common.NumericUtils;
import com.norvitra.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Converter {

  private static boolean verbose = false;

  private static String usage = "Usage: java -classpath rtcreator.jar com.norvitra.rtcreator.Converter {infile infilename | dir directory [filter ext1[;ext2;...;extN]]} [outfile outfilename]\r\n" +
      "  infile    - a ZIP archive or a single ringtone with a correct extension \r\n" +
      "  outfile   - a filename for the ZIP archive with the converted ringtone[s]\r\n" +
      "  dir       - directory containing ringtones \r\n" +
      "  timelimit - maximum duration of a ringtone (in ms) \r\n" +
      "  tracks    - leave only the given count of tracks in a polyphonic file \r\n" +
      "  channels  - leave only the given number of channels in a polyphonic file\r\n" +
      "  filter    - a list of extensions. When a file with this extension is located, it's converted\r\n\r\n" +
      "Examples:\r\n" +
      "    Convert a single file tone.mid and save the result in the ringtone.zip file \r\n" +
      "...Converter infile tone.mid outfile ringtone.zip \r\n" +
      "    Convert contents of a ZIP file named mytones.zip \r\n" +
      "...Converter infile mytones.zip\r\n" +
      "    Convert contents of a folder named \"c:\\tones\" \r\n" +
      "...Converter dir \"c:\\tones\"\r\n" +
      "    Convert only MIDI files in a folder named \"c:\\tones\"\r\n" +
      "...Converter dir \"c:\\tones\" filter mid;midi\r\n\r\n";

  /**
   * main matches keywords by position in this array, so reordering it changes which branch each
   * keyword reaches; for example index 8 is channels and index 9 is sizelimit.
   */
  private static String[] commands = new String[]{"dir", "infile", "outfile", "filter", "timelimit", "tracks", "verify", "repair", "channels", "sizelimit"};

  /**
   * A value of -1 means no limit; writeEntries and getBytes apply each limit only when it is
   * positive.
   */
  private static int sizeLimit = -1;
  private static int timeLimit = -1;
  /**
   * Used only together with a positive timeLimit, as the end of a range such as "timelimit
   * 1000-5000".
   */
  private static int timeLimitEnd = -1;
  private static int tracks = -1;
  private static String verify = "", repair = "";
  private static int channels = -1;

  /**
   * Always strips folder parts from the entry prefix, which suits single files and ZIP entries
   * whose paths should not be mirrored.
   */
  private static int writeEntries(final String fileName, byte[] txt, ZipOutputStream zos)
      throws IOException {
    return writeEntries(fileName, txt, zos, true);
  }

  /**
   * Returns 1 when a ringtone was converted and 0 when the name is skipped, so callers sum the
   * results into a success count; an exception while opening or converting propagates to the
   * caller.
   */
  public static int writeEntries(final String fileName, byte[] txt, ZipOutputStream zos,
                                 boolean absolutePath) throws IOException {
    // The readme is copied as is and not counted as a ringtone.
    if (fileName.equals("readme.txt")) {
      writeZipEntry(fileName, txt, zos);
      return 0;
    }
    // Names with no dot are skipped; the extension is only checked for being non-empty, so "tone."
    // is also skipped while any real extension goes on to conversion.
    if (fileName.indexOf(".") == -1) return 0;
    String ext = fileName.substring(fileName.lastIndexOf(".") + 1).trim().toUpperCase(); // extension without dot
    // Turkey patch
    if (Locale.getDefault().getCountry().equals("TR")) {
      // Under a Turkish default locale toUpperCase turns 'i' into the dotted capital 'İ', so
      // "midi" would become "MİDİ"; this maps it back to "MIDI".
      ext = ext.replace('İ', 'I');
    }
    if (ext.length() == 0) return 0;
    // For "sub/tone.mid" the prefix is "sub/tone"; with absolutePath it is cut to "tone",
    // otherwise the path is kept and output entries mirror the directory layout.
    String prefix = to1252(fileName).substring(0, to1252(fileName).lastIndexOf(".")); // filename without ext
    if (absolutePath) {
      if (prefix.indexOf("/") != -1) prefix = prefix.substring(prefix.lastIndexOf("/") + 1);
      if (prefix.indexOf("\\") != -1) prefix = prefix.substring(prefix.lastIndexOf("\\") + 1);
    }
    Ringtone song = null;
    song = Ringtone.openRingtone(txt);
    song = song.trim();
    // The song name always drops folder parts regardless of absolutePath, and replaces only an
    // empty or "Untitled" name.
    String name = fileName.substring(0, fileName.lastIndexOf("."));
    if (name.indexOf("/") != -1) name = name.substring(name.lastIndexOf("/") + 1);
    if (name.indexOf("\\") != -1) name = name.substring(name.lastIndexOf("\\") + 1);
    if (song.getSongName().equals("") || song.getSongName().equalsIgnoreCase("Untitled"))
      song.setSongName(name);
    // When the Environment flag is set this suffix is appended to the two format strings that use
    // it.
    String ensure = "";
    if (Environment.isNokiaScaleAlways()) ensure = " SCALE-ALWAYS";
    // Truncation runs before the summary and every format, so all outputs reflect the reduced
    // song, and only when the song exceeds the positive limit.
    if (tracks > 0 && song.getTracksCount() > tracks)
      song = song.truncateParts(tracks);
    if (channels > 0 && song.getPolyphonyLevel() > channels)
      song = song.truncateChannels(channels);
    // write information file
    String info = "Ringtone information\r\n";
    info += "Tracks: " + song.getTracksCount() + "\r\n";
    for (int loop = 0; loop < song.getTracksCount(); loop++) {
      info += "Track " + loop + " notes: " + song.getTrackNotesCount(loop) + "\r\n";
    }
    info += "Channels: " + song.getTracksCount() + "\r\n";
    info += "PCM Samples: " + song.getPCMSamples().length + "\r\n";
    info += "Duration: " + song.getDuration() + "\r\n";
    info += "Maximum polyphony: " + song.getPolyphonyLevel() + "\r\n";
    // getBytes without a charset encodes the summary with the platform default.
    writeZipEntry(prefix + ".info", info.getBytes(), zos);
    // Mode 0 writes the full format set through getBytes, mode 1 writes five entries named with
    // -M01 to -M05 suffixes straight from the song so no size or time limit is applied, and any
    // other value writes only the .info entry.
    switch (Environment.getConverterOutput()) {
      case 0:
        writeZipEntry(prefix + ".rtttl", getBytes("RTTTL", song), zos);
        writeZipEntry(prefix + ".sagem.10", getBytes("SAGEM 10", song), zos);
        writeZipEntry(prefix + ".sagem.21", getBytes("SAGEM 21", song), zos);
        writeZipEntry(prefix + ".noktxt", getBytes("NOKIATXT SCALE-ALWAYS FIND-CYCLES" + ensure, song), zos);
        writeZipEntry(prefix + ".motbin", getBytes("MOTOROLA", song), zos);
        writeZipEntry(prefix + ".imy", getBytes("IMELODY COMPACT", song), zos);
        writeZipEntry(prefix + ".nokia", getBytes("NOKIA SCALE-ALWAYS FIND-CYCLES" + ensure, song), zos);
        writeZipEntry(prefix + ".mid", getBytes("MIDI 1", song), zos);
        writeZipEntry(prefix + ".mid0", getBytes("MIDI 0", song), zos);
        writeZipEntry(prefix + ".spmidi", getBytes("MIDI SP", song), zos);
        writeZipEntry(prefix + ".emy", getBytes("EMELODY COMPACT", song), zos);
        writeZipEntry(prefix + ".imy10", getBytes("IMELODY 10", song), zos);
        writeZipEntry(prefix + ".mmf.1", getBytes("SMAF MA1", song), zos);
        writeZipEntry(prefix + ".mmf.2", getBytes("SMAF MA2", song), zos);
        writeZipEntry(prefix + ".mmf.3", getBytes("SMAF MA3", song), zos);
        // These entries hold the encoded bytes as hexadecimal text rather than raw binary.
        writeZipEntry(prefix + ".imy.hex", NumericUtils.getHexFromBytes(getBytes("IMELODY COMPACT", song)).getBytes(), zos);
        writeZipEntry(prefix + ".imy10.hex", NumericUtils.getHexFromBytes(getBytes("IMELODY 10 COMPACT", song)).getBytes(), zos);
        writeZipEntry(prefix + ".emy.hex", NumericUtils.getHexFromBytes(getBytes("EMELODY COMPACT", song)).getBytes(), zos);
        writeZipEntry(prefix + ".wav", getBytes("WAVE FREQUENCY-11025", song), zos);
        // The AMR entry is written only when the first AMR configuration string is non-empty.
        if (Environment.getAMRConverterConfig()[0].length() > 0)
          writeZipEntry(prefix + ".amr", getBytes("AMR MR515", song), zos);
        writeZipEntry(prefix + ".spf", getBytes("SMAF PHRASE", song), zos);
        break;
      case 1:
        writeZipEntry(prefix + "-M01.ota", song.getRingtoneBytes("RTTTL"), zos);
        writeZipEntry(prefix + "-M02.txt", song.getRingtoneBytes("SAGEM"), zos);
        writeZipEntry(prefix + "-M03.txt", song.getRingtoneBytes("NOKIATXT" + ensure), zos);
        writeZipEntry(prefix + "-M04.txt", song.getRingtoneBytes("MOTOROLA"), zos);
        writeZipEntry(prefix + "-M05.ems", song.getRingtoneBytes("IMELODY COMPACT"), zos);
        break;
      default:
        break;
    }
    return 1;
  }

  private static byte[] getBytes(String format, Ringtone song) {
    // Each format works on its own copy so limits applied for one format never change the song
    // reused for the next; when sizeLimit is positive the result of song.limit replaces that copy.
    Ringtone temp = (Ringtone) song.clone();
    if (sizeLimit > 0) temp = song.limit(format, sizeLimit);
    // A positive timeLimit with timeLimitEnd set cuts to a start-end range, otherwise to a single
    // time value.
    if (timeLimit > 0)
      if (timeLimitEnd > -1) temp = temp.limitTime(timeLimit, timeLimitEnd);
      else temp = temp.limitTime(timeLimit);
    return temp.getRingtoneBytes(format);
  }

  private static void writeZipEntry(String fileName, byte[] content, ZipOutputStream zos) throws IOException {
    // Each call opens and closes exactly one entry, which ZipOutputStream needs before the next
    // putNextEntry.
    zos.putNextEntry(new ZipEntry(fileName));
    zos.write(content);
    zos.closeEntry();
  }

  public static void main(String[] args) throws Exception {
    String infile = "", outfile = "converted.zip", dir = "", filter = "";

    // A lone "version" argument, in any case, prints version, runtime and OS details and exits
    // with status 0.
    if (args.length == 1 && args[0].toLowerCase().equals("version")) {
      System.out.println(Ringtone.getVersion());
      System.out.println(System.getProperty("java.version")
          + " (" + System.getProperty("java.vm.version") + ")"
          + " by " + System.getProperty("java.vendor"));
      System.out.println(System.getProperty("os.name") + " "
          + System.getProperty("os.version"));
      System.exit(0);
    }

    // Arguments must come in keyword/value pairs: "infile tone.mid" passes, while one argument or
    // an odd count prints usage and exits with status 1.
    if (args.length < 2 || args.length % 2 == 1) {
      System.out.println(usage);
      System.exit(1);
    }
    // A repeated keyword overwrites the earlier value; keywords are matched case-insensitively but
    // values are kept as typed.
    for (int loop = 0; loop < args.length; loop += 2) {
      String command = args[loop].toLowerCase();
      if (!StringUtils.in(command, commands)) {
        System.out.println("Error: unrecognizable parameter.");
        System.exit(1);
      } else if (command.equals(commands[0])) {
        dir = args[loop + 1];
      } else if (command.equals(commands[1])) {
        infile = args[loop + 1];
      } else if (command.equals(commands[2])) {
        outfile = args[loop + 1];
      } else if (command.equals(commands[3])) {
        filter = args[loop + 1];
      } else if (command.equals(commands[4])) {
        try {
          // "1000-5000" sets timeLimit 1000 and timeLimitEnd 5000, "3000" sets only timeLimit, and
          // a leading dash leaves an empty start that fails to parse and exits with status 1.
          if (args[loop + 1].indexOf("-") > -1) {
            timeLimit = Integer.parseInt(args[loop + 1].substring(0, args[loop + 1].indexOf("-")));
            timeLimitEnd = Integer.parseInt(args[loop + 1].substring(args[loop + 1].indexOf("-") + 1));
          } else timeLimit = Integer.parseInt(args[loop + 1]);
        } catch (Exception e) {
          System.out.println("Error: Bad time limit specified.");
          System.exit(1);
        }
      } else if (command.equals(commands[5])) {
        try {
          tracks = Integer.parseInt(args[loop + 1]);
        } catch (Exception e) {
          System.out.println("Error: Bad tracks number specified.");
          System.exit(1);
        }
      } else if (command.equals(commands[8])) {
        try {
          channels = Integer.parseInt(args[loop + 1]);
        } catch (Exception e) {
          System.out.println("Error: Bad channels number specified.");
          System.exit(1);
        }
      } else if (command.equals(commands[6])) {
        verify = args[loop + 1];
      } else if (command.equals(commands[7])) {
        repair = args[loop + 1];
      } else if (command.equals(commands[9])) {
        try {
          sizeLimit = Integer.parseInt(args[loop + 1]);
        } catch (Exception e) {
          System.out.println("Error: Bad size limit specified.");
          System.exit(1);
        }
      }
    }

    // derive the output name from a single input file
    if (!infile.equals("") && outfile.equals("converted.zip") && !infile.substring(infile.lastIndexOf(".") + 1).toUpperCase().equals("ZIP")) { // yes, it's a single file
      // Only when outfile was left at its default and infile is not a ZIP: "tone.mid" becomes
      // "tone.zip".
      String shortFileName = infile.substring(0, infile.lastIndexOf("."));
      outfile = shortFileName + ".zip";
    }
    // Checked after all pairs are read, so giving both infile and dir is rejected whatever their
    // order.
    if (!infile.equals("") && !dir.equals("")) {
      System.out.println("Please choose one of the two: <infile> or <dir>");
      System.exit(1);
    }

    String infileNf = to1252(infile);
    String outfileNf = to1252(outfile);
    String dirNf = to1252(dir);
    String filterNf = to1252(filter);

    // A ZIP input is read fully into memory and each of its entries is converted by process.
    if (infileNf.toLowerCase().endsWith(".zip")) {
      ByteArrayInputStream bais = new
          ByteArrayInputStream(IOUtils.getFileContents(new File(infileNf)));

      ZipInputStream zis = new ZipInputStream(bais);
      IOUtils.saveByteArrayContentsToFile(new File(outfileNf), process(zis));
    } else if (infileNf.length() > 0) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final ZipOutputStream zos = new ZipOutputStream(baos);
      // The output is written to memory first; close must run before toByteArray so the archive is
      // finished before saving.
      writeZipEntry("readme.txt", getNorviTraMessage(), zos);
      writeEntries(infileNf, IOUtils.getFileContents(new File(infileNf)), zos);
      zos.close();
      IOUtils.saveByteArrayContentsToFile(new File(outfileNf), baos.toByteArray());
    } else {
      // directory?
      if (dirNf.length() == 0) dirNf = ".";
      String[] ext = new String[0];
      if (filterNf.length() != 0) {
        // "mid;midi" becomes two extensions; StringTokenizer drops empty tokens, so ";;mid" yields
        // only one.
        StringTokenizer filt = new StringTokenizer(filterNf, ";");
        ext = new String[filt.countTokens()];
        for (int i = 0; filt.hasMoreTokens(); ) ext[i++] = to1252(filt.nextToken());
      }

      File path = new File(dirNf);
      MelodyFilter mf = new MelodyFilter();
      // setFilter is called only when extensions were given; otherwise the filter keeps its own
      // default.
      if (ext.length > 0) mf.setFilter(ext);
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final ZipOutputStream zos = new ZipOutputStream(baos);
      zos.setLevel(Deflater.BEST_COMPRESSION);
      zos.setComment("File produced with " + Ringtone.getVersion());
      writeZipEntry("readme.txt", getNorviTraMessage(), zos);
      // The walk starts at ".", so entry prefixes look like "./sub/tone" and keep the folder
      // structure.
      int successCount = processDir(".", path, mf, zos);
      zos.close();
      IOUtils.saveByteArrayContentsToFile(new File(outfileNf), baos.toByteArray());
      System.out.println(successCount + " ringtones were successfully converted");
    }
  }

  /**
   * Recurses through subdirectories, passing absolutePath false so names keep their relative path,
   * and returns the summed success count of the whole tree.
   */
  private static int processDir(String path, File dir, FileFilter filter, ZipOutputStream zos) throws IOException {
    File[] files = dir.listFiles(filter);
    // listFiles returns null when the directory cannot be read or is not a directory, which would
    // otherwise fail on files.length.
    if (files == null) throw new IOException("Cannot read directory: " + dir.getPath());
    int success = 0;
    for (int loop = 0; loop < files.length; loop++) {
      // The same filter is passed to listFiles, so a subdirectory is descended only if the filter
      // accepts it; an exception in any file stops the whole run.
      if (files[loop].isFile())
        success += writeEntries(path + "/" + to1252(files[loop].getName()), IOUtils.getFileContents(files[loop]), zos, false);
      else
        success += processDir(path + "/" + to1252(files[loop].getName()), files[loop], filter, zos);
    }
    return success;
  }

  private static byte[] process(ZipInputStream zis) throws IOException {
    ZipEntry ze = null;
    byte b[] = null;
    int totalSuccess = 0;
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    final ZipOutputStream zos = new ZipOutputStream(baos);
    zos.setLevel(Deflater.BEST_COMPRESSION);
    zos.setComment("File produced with " + Ringtone.getVersion() + "\n (http://www.ringtones.example/)");
    writeZipEntry("readme.txt", getNorviTraMessage(), zos);
    // Each entry is read in full before getNextEntry advances; a failing entry is reported and
    // skipped so the rest of the archive is still converted.
    while ((ze = zis.getNextEntry()) != null) {
      b = IOUtils.getStreamContents(zis, false);
      String t = ze.getName();
      try {
        totalSuccess += writeEntries(t, b, zos);
      } catch (Exception e) {
        System.out.println("The file: " + t + " couldn't be converted due to the following problem: " + e.getMessage());
      }
    }
    zis.close();
    // Closing finishes the archive before toByteArray, otherwise the saved ZIP would be
    // incomplete.
    zos.close();
    System.out.println(totalSuccess + " ringtones were successfully converted");
    return baos.toByteArray();
  }

  /**
   * These instance accessors read and write the static fields, so a change through any instance
   * affects every conversion that follows.
   */
  public int getSizeLimit() {
    return sizeLimit;
  }

  public void setSizeLimit(int sizeLimit) {
    this.sizeLimit = sizeLimit;
  }

  public int getTimeLimit() {
    return timeLimit;
  }

  public void setTimeLimit(int timeLimit) {
    this.timeLimit = timeLimit;
  }

  /**
   * The readme text is encoded as Cp1252; an UnsupportedEncodingException propagates if that
   * charset is unavailable.
   */
  private static byte[] getNorviTraMessage() throws UnsupportedEncodingException {
    return ("This file was created using Ringtone Creator (http://www.ringtones.example) - a leading product for\r\n" +
        "creating ringtones in multiple formats for over 300 mobile phones. This product was developed by\r\n" +
        "Example Software, Ltd. - a major developer of software for mobile entertainment providers. We\r\n" +
        "are glad that you've chosen our software for fulfilling your needs.\r\n\r\n" +
        "Good luck for you and your business!\r\n").getBytes("Cp1252");
  }

  /**
   * Returns its argument unchanged, including the empty string, so callers see exactly the names
   * they passed in.
   */
  private static String to1252(String s) {
    if (s.length() == 0) return "";
    try {
      return s;
    } catch (Exception e) {
      return s;
    }
  }

  public int getTimeLimitEnd() {
    return timeLimitEnd;
  }

  public void setTimeLimitEnd(int timeLimitEnd) {
    this.timeLimitEnd = timeLimitEnd;
  }

}
