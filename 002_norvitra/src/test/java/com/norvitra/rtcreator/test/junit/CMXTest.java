package com.norvitra.rtcreator.test.junit;

import java.io.File;
import java.util.Arrays;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.Ringtone;

import junit.framework.TestCase;

/**
 * Reads every [.pmd] (CMX) file of the test data folder, writes it as CMX
 * again and reads that back.
 */
public class CMXTest extends TestCase {

  /** Folder of the CMX test files, relative to the working directory */
  private static final String DATA_FOLDER = "cmx";

  public void testRoundTrip() throws Exception {
    // listFiles gives null for a missing or unreadable folder, and the assert then names that
    // folder.
    File[] files = new File(DATA_FOLDER).listFiles(new CMXTestClosure(this));
    assertNotNull(DATA_FOLDER, files);
    assertTrue(files.length > 0);
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getPath();
      Ringtone ringtone = Ringtone.openRingtone(name);
      byte[] cmx = ringtone.getRingtoneBytes("CMX");
      // Writing an opened CMX file as CMX must give back exactly the same bytes.
      assertTrue(name, Arrays.equals(IOUtils.getFileContents(files[i]), cmx));

      Ringtone back = Ringtone.openRingtone("CMX", cmx);
      assertEquals(name, ringtone.getTracksCount(), back.getTracksCount());
      for (int track = 0; track < ringtone.getTracksCount(); track++) {
        // A track without notes would let the count comparison pass without testing anything.
        assertTrue(name, ringtone.getTrackNotesCount(track) > 0);
        assertEquals(name, ringtone.getTrackNotesCount(track), back.getTrackNotesCount(track));
      }
      assertEquals(name, ringtone.getDuration(), back.getDuration());
    }
  }
}
