/*
 * Holds the fields of an ID3v1 tag and turns them into the fixed 128-byte block the tag occupies.
 * Fields start empty with genre 255, and toByteArray writes each one at its fixed offset, cutting
 * longer values and leaving unused bytes zero.
 */
package com.norvitra.rtcreator.sound.mp3;

import java.io.UnsupportedEncodingException;

/**
 * ID3v1 (v1.1) tag: the last 128 bytes of an MP3 file.
 */
public class ID3TagFirstVersion {
	
	public static final int TAG_LENGTH = 128;
	
	public static final String ENCODING = "ISO-8859-1";
	
	/** Genre byte of a tag without genre */
	public static final int NO_GENRE = 255;
	
	private String title = "";
	private String artist = "";
	private String album = "";
	private String year = "";
	private String comment = "";
	/** Track number 1..255, 0 when none (ID3v1.0) */
	private int track;
	private int genre = NO_GENRE;
	
	public ID3TagFirstVersion() { }
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	public String getArtist() { return artist; }
	public void setArtist(String artist) { this.artist = artist; }
	
	public String getAlbum() { return album; }
	public void setAlbum(String album) { this.album = album; }
	
	public String getYear() { return year; }
	public void setYear(String year) { this.year = year; }
	
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	
	public int getTrack() { return track; }
	public void setTrack(int track) { this.track = track; }
	
	public int getGenre() { return genre; }
	public void setGenre(int genre) { this.genre = genre; }
	
	/**
	 *	Tag
		
		Identifier    "TAG"
		Title         30 bytes
		Artist        30 bytes
		Album         30 bytes
		Year          4 bytes
		Comment       30 bytes (ID3v1.1: 28 bytes, $00, track number)
		Genre         $xx
	 */
	public byte[] toByteArray() {
		byte[] data = new byte[TAG_LENGTH];
		data[0] = 'T';
		data[1] = 'A';
		data[2] = 'G';
		writeField(data, 3, 30, title);
		writeField(data, 33, 30, artist);
		writeField(data, 63, 30, album);
		writeField(data, 93, 4, year);
		// A positive track switches to the v1.1 layout: the comment shrinks to 28 bytes, byte 125
		// stays zero as the marker and byte 126 carries the track; with track 0 the comment keeps
		// all 30 bytes.
		if (track > 0) {
			writeField(data, 97, 28, comment);
			data[125] = 0;
			data[126] = (byte) track;
		} else {
			writeField(data, 97, 30, comment);
		}
		data[127] = (byte) genre;
		return data;
	}
	
	/**
	 * Copies at most length bytes, so a 35-character title keeps its first 30; a null or shorter
	 * value leaves the rest of the field as the zeros of the new array.
	 */
	private static void writeField(byte[] data, int offset, int length, String value) {
		if (value == null) {
			return;
		}
		byte[] bytes;
		try {
			bytes = value.getBytes(ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if ISO-8859-1 is unsupported.
			bytes = value.getBytes();
		}
		System.arraycopy(bytes, 0, data, offset, Math.min(length, bytes.length));
	}

}
