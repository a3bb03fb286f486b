package com.norvitra.rtcreator.sound.mp3;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.io.SynchsafeInteger;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneMetaInformation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads, writes and removes the ID3 tags of MP3 (and ADTS AAC) data: the ID3v1
 * tag in the last 128 bytes and the ID3v2 (v2.3 or v2.4) tag at the start.
 */
public class ID3TagHandler {
	
	/** ID3v1 genres: 0..79 of the ID3v1 list, 80..125 of Winamp's extension */
	public static final String[] GENRES = new String[] {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
		"Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap",
		"Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
		"Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
		"Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
		"Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
		"Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
		"Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi",
		"Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival",
		"Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
		"Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera",
		"Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
		"Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall"
	};
	
	/** Length of the ID3v2 header (and footer) and of a frame header */
	private static final int HEADER_LENGTH = 10;
	
	/** ID3v2 text encodings by their encoding byte */
	private static final String[] TEXT_ENCODINGS = new String[] {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
	
	private static final byte ENCODING_ISO_8859_1 = 0;
	private static final byte ENCODING_UTF_8 = 3;
	
	// ID3v1 ------------------------------------------------------------------
	
	/**
	 * Returns true if data holds an ID3v1 tag ("TAG" and 128 bytes) at offset
	 */
	public static boolean isID3TagFirstVersion(byte[] data, int offset) {
		return offset >= 0 && offset + ID3TagFirstVersion.TAG_LENGTH <= data.length
			&& data[offset] == 'T' && data[offset + 1] == 'A' && data[offset + 2] == 'G';
	}
	
	/**
	 * Reads the ID3v1 tag in the last 128 bytes of data, null if there is none
	 */
	public ID3TagFirstVersion parseID3TagFirstVersion(byte[] data) {
		int offset = data.length - ID3TagFirstVersion.TAG_LENGTH;
		if (!isID3TagFirstVersion(data, offset)) {
			return null;
		}
		ID3TagFirstVersion tag = new ID3TagFirstVersion();
		tag.setTitle(readField(data, offset + 3, 30));
		tag.setArtist(readField(data, offset + 33, 30));
		tag.setAlbum(readField(data, offset + 63, 30));
		tag.setYear(readField(data, offset + 93, 4));
		if (data[offset + 125] == 0 && data[offset + 126] != 0) {
			// ID3v1.1: track number in the last byte of the comment
			tag.setComment(readField(data, offset + 97, 28));
			tag.setTrack(data[offset + 126] & 0xFF);
		} else {
			tag.setComment(readField(data, offset + 97, 30));
		}
		tag.setGenre(data[offset + 127] & 0xFF);
		return tag;
	}
	
	/**
	 * Creates an ID3v1 tag of the meta information, null if it holds none of the
	 * values of an ID3v1 tag
	 */
	public ID3TagFirstVersion createID3FirstVersionTag(RingtoneMetaInformation metaInformation) {
		if (metaInformation == null) {
			return null;
		}
		ID3TagFirstVersion tag = new ID3TagFirstVersion();
		boolean empty = true;
		String value;
		if ((value = getValue(metaInformation, RingtoneMetaInformation.TITLE)) != null) {
			tag.setTitle(value);
			empty = false;
		}
		if ((value = getValue(metaInformation, RingtoneMetaInformation.ARTIST)) != null) {
			tag.setArtist(value);
			empty = false;
		}
		if ((value = getValue(metaInformation, RingtoneMetaInformation.ALBUM)) != null) {
			tag.setAlbum(value);
			empty = false;
		}
		if ((value = getValue(metaInformation, RingtoneMetaInformation.YEAR)) != null) {
			tag.setYear(value);
			empty = false;
		}
		if ((value = getValue(metaInformation, RingtoneMetaInformation.COMMENT)) != null) {
			tag.setComment(value);
			empty = false;
		}
		if ((value = getValue(metaInformation, RingtoneMetaInformation.TRACK)) != null) {
			// "5" or "5/12"
			int end = 0;
			while (end < value.length() && end < 3 && Character.isDigit(value.charAt(end))) {
				end++;
			}
			int track = end > 0 ? Integer.parseInt(value.substring(0, end)) : 0;
			if (track > 0 && track < 256) {
				tag.setTrack(track);
				empty = false;
			}
		}
		if ((value = getValue(metaInformation, RingtoneMetaInformation.GENRE)) != null) {
			tag.setGenre(getGenreNumber(value));
			empty = false;
		}
		return empty ? null : tag;
	}
	
	/**
	 * Returns data with the tag in its last 128 bytes, in place of an ID3v1 tag
	 * that data has; data itself if tag is null
	 */
	public byte[] writeID3TagFirstVersion(byte[] data, ID3TagFirstVersion tag) {
		if (tag == null) {
			return data;
		}
		return NumericUtils.glueArrays(removeID3TagFirstVersion(data), tag.toByteArray());
	}
	
	/**
	 * Returns data without its ID3v1 tag (data itself if it has none)
	 */
	public byte[] removeID3TagFirstVersion(byte[] data) {
		int offset = data.length - ID3TagFirstVersion.TAG_LENGTH;
		if (!isID3TagFirstVersion(data, offset)) {
			return data;
		}
		return NumericUtils.partOfArray(data, 0, offset);
	}
	
	// ID3v2 ------------------------------------------------------------------
	
	/**
	 * Returns true if data starts with an ID3v2 header:
	 * "ID3", version $yy yy (below $FF), flags, synchsafe size
	 */
	public static boolean isID3TagSecondVersionAtStart(byte[] data) {
		if (data.length < HEADER_LENGTH || data[0] != 'I' || data[1] != 'D' || data[2] != '3'
				|| data[3] == (byte) 0xFF || data[4] == (byte) 0xFF) {
			return false;
		}
		for (int i = 6; i < HEADER_LENGTH; i++) {
			if ((data[i] & 0x80) != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the number of bytes of the ID3v2 tag at offset: header, tag size
	 * and the footer of a v2.4 tag that has one
	 */
	public static int calcID3TagSecondVersionFullSize(byte[] data, int offset) {
		int size = HEADER_LENGTH + SynchsafeInteger.decode(NumericUtils.partOfArray(data, offset + 6, 4));
		if (data[offset + 3] >= 4 && (data[offset + 5] & 0x10) != 0) {
			size += HEADER_LENGTH;
		}
		return size;
	}
	
	/**
	 * Reads the ID3v2.3 or v2.4 tag at the start of data with its frames, null if
	 * data does not start with one
	 */
	public ID3TagSecondVersion parseID3TagSecondVersion(byte[] data) {
		if (!isID3TagSecondVersionAtStart(data)) {
			return null;
		}
		int version = data[3];
		if (version != 3 && version != 4) {
			return null;
		}
		boolean[] flags = new boolean[4];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = (data[5] & (0x80 >> i)) != 0;
		}
		ID3TagSecondVersion tag = new ID3TagSecondVersion(new ID3TagSecondVersionHeader(data[3], data[4], flags));
		
		int end = Math.min(data.length, HEADER_LENGTH + SynchsafeInteger.decode(NumericUtils.partOfArray(data, 6, 4)));
		byte[] body = NumericUtils.partOfArray(data, HEADER_LENGTH, end - HEADER_LENGTH);
		if (version == 3 && flags[0]) {
			// v2.3: the whole tag is unsynchronised
			body = resynchronise(body);
		}
		int index = 0;
		if (flags[1] && body.length >= 4) {
			// skip the extended header
			index = version == 3 ? 4 + readInteger(body, 0) : SynchsafeInteger.decode(NumericUtils.partOfArray(body, 0, 4));
		}
		
		while (index >= 0 && index + HEADER_LENGTH <= body.length) {
			String identifier = new String(body, index, 4);
			if (!isFrameIdentifier(identifier)) {
				// padding
				break;
			}
			int size = version == 3 ? readInteger(body, index + 4) : SynchsafeInteger.decode(NumericUtils.partOfArray(body, index + 4, 4));
			byte statusFlags = body[index + 8];
			byte formatFlags = body[index + 9];
			index += HEADER_LENGTH;
			if (size < 0 || index + size > body.length) {
				break;
			}
			byte[] frameData = NumericUtils.partOfArray(body, index, size);
			index += size;
			
			int skip = 0;
			if (version == 3) {
				if ((formatFlags & 0xC0) != 0) {
					// compressed or encrypted
					continue;
				}
				if ((formatFlags & 0x20) != 0) {
					// group identifier
					skip = 1;
				}
			} else {
				if ((formatFlags & 0x0C) != 0) {
					// compressed or encrypted
					continue;
				}
				if ((formatFlags & 0x40) != 0) {
					// group identifier
					skip += 1;
				}
				if ((formatFlags & 0x01) != 0) {
					// data length indicator
					skip += 4;
				}
			}
			if (skip > frameData.length) {
				continue;
			}
			frameData = NumericUtils.partOfArray(frameData, skip, frameData.length - skip);
			if (version == 4 && (formatFlags & 0x02) != 0) {
				frameData = resynchronise(frameData);
			}
			tag.addFrame(new ID3TagSecondVersionFrame(identifier, new byte[] {statusFlags, 0}, frameData));
		}
		return tag;
	}
	
	/**
	 * Creates an ID3v2.4 tag with a frame for each value of the meta information
	 * that ID3TagSecondVersionFrame.metaInformationKeys maps to a frame, null if
	 * there is none
	 */
	public ID3TagSecondVersion createID3SecondVersionTag(RingtoneMetaInformation metaInformation) {
		if (metaInformation == null) {
			return null;
		}
		ID3TagSecondVersion tag = new ID3TagSecondVersion(
				new ID3TagSecondVersionHeader((byte) 4, (byte) 0, new boolean[4]));
		String[][] keys = ID3TagSecondVersionFrame.metaInformationKeys;
		for (int i = 0; i < keys.length; i++) {
			String value = getValue(metaInformation, keys[i][0]);
			if (value == null) {
				continue;
			}
			byte[] data;
			if (keys[i][1].equals(ID3TagSecondVersionFrame.FRAME_COMMENTS)) {
				// encoding, language, empty description, text
				data = NumericUtils.glueArrays(new byte[] {getEncoding(value), 'e', 'n', 'g', 0}, encodeText(value));
			} else {
				// encoding, text
				data = NumericUtils.glueArrays(new byte[] {getEncoding(value)}, encodeText(value));
			}
			tag.addFrame(new ID3TagSecondVersionFrame(keys[i][1], new byte[2], data));
		}
		return tag.getFrames().size() > 0 ? tag : null;
	}
	
	/**
	 * Returns data starting with the tag, in place of an ID3v2 tag that data has;
	 * data itself if tag is null
	 */
	public byte[] writeID3TagSecondVersion(byte[] data, ID3TagSecondVersion tag) {
		if (tag == null) {
			return data;
		}
		try {
			return NumericUtils.glueArrays(tag.toByteArray(), removeID3TagSecondVersion(data));
		} catch (IOException e) {
			throw new RingtoneConvertException("ID3v2 tag can not be written", e);
		}
	}
	
	/**
	 * Returns data without the ID3v2 tag at its start (data itself if it has none)
	 */
	public byte[] removeID3TagSecondVersion(byte[] data) {
		if (!isID3TagSecondVersionAtStart(data)) {
			return data;
		}
		int size = Math.min(data.length, calcID3TagSecondVersionFullSize(data, 0));
		return NumericUtils.partOfArray(data, size, data.length - size);
	}
	
	// Meta information -------------------------------------------------------
	
	/**
	 * Returns the meta information (RingtoneMetaInformation keys and String
	 * values) of both tags, either may be null; values of the ID3v2 tag come
	 * before those of the ID3v1 tag
	 */
	public static Hashtable createMetaInformation(ID3TagFirstVersion first, ID3TagSecondVersion second) {
		Hashtable metaInfo = new Hashtable();
		if (first != null) {
			put(metaInfo, RingtoneMetaInformation.TITLE, first.getTitle());
			put(metaInfo, RingtoneMetaInformation.ARTIST, first.getArtist());
			put(metaInfo, RingtoneMetaInformation.ALBUM, first.getAlbum());
			put(metaInfo, RingtoneMetaInformation.YEAR, first.getYear());
			put(metaInfo, RingtoneMetaInformation.COMMENT, first.getComment());
			if (first.getTrack() > 0) {
				put(metaInfo, RingtoneMetaInformation.TRACK, String.valueOf(first.getTrack()));
			}
			if (first.getGenre() < GENRES.length) {
				put(metaInfo, RingtoneMetaInformation.GENRE, GENRES[first.getGenre()]);
			}
		}
		if (second != null) {
			String[][] keys = ID3TagSecondVersionFrame.metaInformationKeys;
			for (int i = 0; i < keys.length; i++) {
				String value;
				if (keys[i][1].equals(ID3TagSecondVersionFrame.FRAME_COMMENTS)) {
					value = getComment(second);
				} else {
					value = getText(second.getFrame(keys[i][1]));
				}
				if (keys[i][0].equals(RingtoneMetaInformation.YEAR) && value == null) {
					// v2.4 recording time "yyyy-MM-dd..."
					value = getText(second.getFrame(ID3TagSecondVersionFrame.FRAME_RECORDING_TIME));
					if (value != null && value.length() > 4) {
						value = value.substring(0, 4);
					}
				}
				if (keys[i][0].equals(RingtoneMetaInformation.GENRE) && value != null) {
					value = getGenreName(value);
				}
				put(metaInfo, keys[i][0], value);
			}
		}
		return metaInfo;
	}
	
	// Helpers ----------------------------------------------------------------
	
	private static void put(Hashtable metaInfo, String key, String value) {
		if (value != null && value.length() > 0) {
			metaInfo.put(key, value);
		}
	}
	
	private static String getValue(RingtoneMetaInformation metaInformation, String key) {
		String value = metaInformation.getStringInfo(key);
		return value == null || value.length() == 0 ? null : value;
	}
	
	/**
	 * Genre name of "Rock", "17", "(17)" or "(17)Rock"
	 */
	private static String getGenreName(String value) {
		String refinement = value;
		int number;
		int close = value.indexOf(')');
		if (value.startsWith("(") && close > 1) {
			number = parseGenreNumber(value.substring(1, close));
			refinement = value.substring(close + 1);
		} else {
			number = parseGenreNumber(value);
			if (number >= 0) {
				refinement = "";
			}
		}
		if (refinement.length() > 0) {
			return refinement;
		}
		if (number >= 0 && number < GENRES.length) {
			return GENRES[number];
		}
		return value;
	}
	
	/**
	 * ID3v1 genre byte of a genre, 255 if it is not in the list
	 */
	private static int getGenreNumber(String value) {
		String name = getGenreName(value);
		for (int i = 0; i < GENRES.length; i++) {
			if (GENRES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return ID3TagFirstVersion.NO_GENRE;
	}
	
	private static int parseGenreNumber(String value) {
		if (value.length() == 0 || value.length() > 3) {
			return -1;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return -1;
			}
		}
		return Integer.parseInt(value);
	}
	
	private static String readField(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		return decode(data, offset, end, ENCODING_ISO_8859_1).trim();
	}
	
	/**
	 * Text of a text information frame: encoding, text
	 */
	private static String getText(ID3TagSecondVersionFrame frame) {
		if (frame == null || frame.getData().length == 0) {
			return null;
		}
		byte[] data = frame.getData();
		int encoding = data[0];
		return decode(data, 1, findTerminator(data, 1, encoding), encoding);
	}
	
	/**
	 * Text of the comments frame with an empty description, else of the first
	 * one: encoding, language, description, text
	 */
	private static String getComment(ID3TagSecondVersion tag) {
		String comment = null;
		Vector frames = tag.getFrames();
		for (int i = 0; i < frames.size(); i++) {
			ID3TagSecondVersionFrame frame = (ID3TagSecondVersionFrame) frames.elementAt(i);
			byte[] data = frame.getData();
			if (!frame.getIdentifier().equals(ID3TagSecondVersionFrame.FRAME_COMMENTS) || data.length < 4) {
				continue;
			}
			int encoding = data[0];
			int descriptionEnd = findTerminator(data, 4, encoding);
			int textStart = Math.min(data.length, descriptionEnd + (encoding == 1 || encoding == 2 ? 2 : 1));
			String text = decode(data, textStart, findTerminator(data, textStart, encoding), encoding);
			if (descriptionEnd == 4) {
				return text;
			}
			if (comment == null) {
				comment = text;
			}
		}
		return comment;
	}
	
	private static int findTerminator(byte[] data, int offset, int encoding) {
		if (encoding == 1 || encoding == 2) {
			for (int i = offset; i + 1 < data.length; i += 2) {
				if (data[i] == 0 && data[i + 1] == 0) {
					return i;
				}
			}
		} else {
			for (int i = offset; i < data.length; i++) {
				if (data[i] == 0) {
					return i;
				}
			}
		}
		return data.length;
	}
	
	private static String decode(byte[] data, int start, int end, int encoding) {
		if (encoding < 0 || encoding >= TEXT_ENCODINGS.length) {
			encoding = ENCODING_ISO_8859_1;
		}
		try {
			return new String(data, start, end - start, TEXT_ENCODINGS[encoding]);
		} catch (UnsupportedEncodingException e) {
			return new String(data, start, end - start);
		}
	}
	
	/**
	 * ISO-8859-1 if the text fits in it, else UTF-8
	 */
	private static byte getEncoding(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 0xFF) {
				return ENCODING_UTF_8;
			}
		}
		return ENCODING_ISO_8859_1;
	}
	
	private static byte[] encodeText(String text) {
		try {
			return text.getBytes(TEXT_ENCODINGS[getEncoding(text)]);
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}
	
	private static boolean isFrameIdentifier(String identifier) {
		for (int i = 0; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes the $00 that unsynchronisation puts after each $FF
	 */
	private static byte[] resynchronise(byte[] data) {
		byte[] result = new byte[data.length];
		int length = 0;
		for (int i = 0; i < data.length; i++) {
			result[length++] = data[i];
			if (data[i] == (byte) 0xFF && i + 1 < data.length && data[i + 1] == 0) {
				i++;
			}
		}
		return NumericUtils.partOfArray(result, 0, length);
	}
	
	private static int readInteger(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
			| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

}
