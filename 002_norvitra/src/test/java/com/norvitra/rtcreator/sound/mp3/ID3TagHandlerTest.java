/*
 * Writes ID3v1 and ID3v2 tags from one set of metadata around a few audio bytes. It reads them
 * back into a Hashtable, then strips them and checks that the audio is restored byte for byte. A
 * hand-built ID3v2.3 tag next to a v1 tag checks how the size is read and which version's values
 * win.
 */
package com.norvitra.rtcreator.sound.mp3;

import java.util.Arrays;
import java.util.Hashtable;

import com.norvitra.rtcreator.RingtoneMetaInformation;

import junit.framework.TestCase;

public class ID3TagHandlerTest extends TestCase {

	private static final byte[] AUDIO = {(byte) 0xFF, (byte) 0xFB, 0x10, 0x00, 1, 2, 3};

	private ID3TagHandler handler = new ID3TagHandler();

	private RingtoneMetaInformation createMetaInformation() {
		RingtoneMetaInformation meta = new RingtoneMetaInformation();
		meta.getMetaInfo().put(RingtoneMetaInformation.TITLE, "Little Tune");
		meta.getMetaInfo().put(RingtoneMetaInformation.ARTIST, "Dvo\u0159\u00e1k");
		meta.getMetaInfo().put(RingtoneMetaInformation.ALBUM, "Ringtones");
		meta.getMetaInfo().put(RingtoneMetaInformation.YEAR, "2005");
		meta.getMetaInfo().put(RingtoneMetaInformation.COMMENT, "made by a test");
		meta.getMetaInfo().put(RingtoneMetaInformation.TRACK, "7");
		meta.getMetaInfo().put(RingtoneMetaInformation.GENRE, "Rock");
		return meta;
	}

	public void testFirstVersionWrittenReadAndRemoved() {
		ID3TagFirstVersion tag = handler.createID3FirstVersionTag(createMetaInformation());
		byte[] tagged = handler.writeID3TagFirstVersion(AUDIO, tag);
		// An ID3v1 tag is a fixed 128 bytes after the audio, so isID3TagFirstVersion is checked at
		// the offset where the audio ends.
		assertEquals(AUDIO.length + 128, tagged.length);
		assertTrue(ID3TagHandler.isID3TagFirstVersion(tagged, AUDIO.length));
		// a second tag takes the place of the first
		tagged = handler.writeID3TagFirstVersion(tagged, tag);
		assertEquals(AUDIO.length + 128, tagged.length);

		Hashtable read = ID3TagHandler.createMetaInformation(handler.parseID3TagFirstVersion(tagged), null);
		Hashtable expected = createMetaInformation().getMetaInfo();
		// ID3v1 holds ISO-8859-1 only
		expected.put(RingtoneMetaInformation.ARTIST, "Dvo?\u00e1k");
		assertEquals(expected, read);

		assertTrue(Arrays.equals(AUDIO, handler.removeID3TagFirstVersion(tagged)));
		assertNull(handler.parseID3TagFirstVersion(AUDIO));
		// Parsing untagged audio gives null, and metadata with no entries produces no v1 tag at
		// all.
		assertNull(handler.createID3FirstVersionTag(new RingtoneMetaInformation()));
	}

	public void testSecondVersionWrittenReadAndRemoved() {
		RingtoneMetaInformation meta = createMetaInformation();
		meta.getMetaInfo().put(RingtoneMetaInformation.COMPOSER, "Antonin");
		byte[] tagged = handler.writeID3TagSecondVersion(AUDIO, handler.createID3SecondVersionTag(meta));
		assertTrue(ID3TagHandler.isID3TagSecondVersionAtStart(tagged));
		// The full size counts the header and the frames, so it must equal exactly the bytes added
		// in front of the audio.
		assertEquals(tagged.length - AUDIO.length, ID3TagHandler.calcID3TagSecondVersionFullSize(tagged, 0));

		// Text in v2 keeps the non-Latin-1 artist and the composer, which v1 lacks, so the whole
		// table must match.
		assertEquals(meta.getMetaInfo(), ID3TagHandler.createMetaInformation(null, handler.parseID3TagSecondVersion(tagged)));

		assertTrue(Arrays.equals(AUDIO, handler.removeID3TagSecondVersion(tagged)));
		assertFalse(ID3TagHandler.isID3TagSecondVersionAtStart(AUDIO));
		assertNull(handler.parseID3TagSecondVersion(AUDIO));
	}

	/** The size field leaves out the footer, which follows the frames */
	public void testSecondVersionWithFooterRemovedWhole() {
		ID3TagSecondVersion tag = handler.createID3SecondVersionTag(createMetaInformation());
		tag.getHeader().getFlags()[3] = true;
		byte[] tagged = handler.writeID3TagSecondVersion(AUDIO, tag);
		// The 10-byte footer sits just before the audio and begins with 3DI, as
		// ID3TagSecondVersion.toByteArray writes it. Removing the tag must take the footer too.
		assertEquals("3DI", new String(tagged, tagged.length - AUDIO.length - 10, 3));
		assertTrue(Arrays.equals(AUDIO, handler.removeID3TagSecondVersion(tagged)));
	}

	/** An ID3v2.3 tag (plain frame sizes, genre reference) beside an ID3v1 tag: v2 values first */
	public void testSecondVersionThreeBeforeFirstVersion() {
		// The size field 36 covers three things: TIT2 (a 10-byte frame header plus 4 bytes, an
		// encoding byte 0 then New), TCON (10 plus 5 bytes, (8) and a terminating zero) and seven
		// zero padding bytes. Adding the header gives 10 + 36 = 46.
		byte[] v23 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 36,
				'T', 'I', 'T', '2', 0, 0, 0, 4, 0, 0, 0, 'N', 'e', 'w',
				'T', 'C', 'O', 'N', 0, 0, 0, 5, 0, 0, 0, '(', '8', ')', 0,
				0, 0, 0, 0, 0, 0};
		RingtoneMetaInformation old = new RingtoneMetaInformation();
		old.getMetaInfo().put(RingtoneMetaInformation.TITLE, "Old");
		old.getMetaInfo().put(RingtoneMetaInformation.ALBUM, "Album");
		byte[] tagged = handler.writeID3TagFirstVersion(v23, handler.createID3FirstVersionTag(old));
		assertEquals(46, ID3TagHandler.calcID3TagSecondVersionFullSize(tagged, 0));

		Hashtable read = ID3TagHandler.createMetaInformation(
				handler.parseID3TagFirstVersion(tagged), handler.parseID3TagSecondVersion(tagged));
		assertEquals("New", read.get(RingtoneMetaInformation.TITLE));
		assertEquals("Album", read.get(RingtoneMetaInformation.ALBUM));
		// The title comes from v2 rather than v1's Old, the album exists only in v1, and the v2
		// genre reference (8) is resolved to its name.
		assertEquals("Jazz", read.get(RingtoneMetaInformation.GENRE));
	}
}
