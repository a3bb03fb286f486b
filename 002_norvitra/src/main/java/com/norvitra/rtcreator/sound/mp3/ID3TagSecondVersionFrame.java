/*
 * Holds one ID3v2 frame as a four-character identifier, two flag bytes and a raw payload, and
 * writes it back out in frame layout. Static tables list the known frame identifiers, which
 * isValidFrameIdentifier checks against, and pair ringtone meta-information keys with the frame
 * that carries each value. The two getData...Frame methods decode the payload as text, using its
 * leading bytes to decide where the text starts and, for text frames, which charset to use.
 */
package com.norvitra.rtcreator.sound.mp3;

import com.norvitra.common.io.SynchsafeInteger;
import com.norvitra.rtcreator.RingtoneMetaInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Instances are plain holders: the constructor stores the given arrays without copying, and
 * getData returns that same array, so changes a caller makes to it show up in toByteArray.
 */
public class ID3TagSecondVersionFrame {
	
	/**
	 * The identifier constants are public static but not final, so they can be reassigned;
	 * frameIdentifiers and metaInformationKeys take their values at class initialisation and would
	 * not follow such a change.
	 */
	public static String FRAME_AUDIO_ENCRYPTION									= "AENC";
	public static String FRAME_ATTACHED_PICTURE									= "APIC";
	public static String FRAME_AUDIO_SEEK_POINT_INDEX								= "ASPI";
	public static String FRAME_COMMENTS												= "COMM";
	public static String FRAME_COMMERCIAL											= "COMR";
	public static String FRAME_ENCRYPTION_METHOD_REGISTRATION						= "ENCR";
	public static String FRAME_EQUALISATION_SECOND									= "EQU2";
	public static String FRAME_EVENT_TIMING_CODES									= "ETCO";
	public static String FRAME_GENERAL_ENCAPSULATED_OBJECT							= "GEOB";
	public static String FRAME_GROUP_IDENTIFICATION_REGISTRATION					= "GRID";
	public static String FRAME_LINKED_INFORMATION									= "LINK";
	public static String FRAME_MUSIC_CD_IDENTIFIER									= "MCDI";
	public static String FRAME_MPEG_LOCATION_LOOKUP_TABLE							= "MLLT";
	public static String FRAME_OWNERSHIP											= "OWNE";
	public static String FRAME_PRIVATE												= "PRIV";
	public static String FRAME_PLAY_COUNTER											= "PCNT";
	public static String FRAME_POPULARIMETER										= "POPM";
	public static String FRAME_POSITION_SYNCHRONISATION								= "POSS";
	public static String FRAME_RECOMMENDED_BUFFER_SIZE								= "RBUF";
	public static String FRAME_RELATIVE_VOLUME_ADJUSTMENT_SECOND					= "RVA2";
	public static String FRAME_REVERB												= "RVRB";
	public static String FRAME_SEEK													= "SEEK";
	public static String FRAME_SIGNATURE											= "SIGN";
	public static String FRAME_SYNCHRONISED_LYRIC_TEXT								= "SYLT";
	public static String FRAME_SYNCHRONISED_TEMPO_CODES								= "SYTC";
	public static String FRAME_ALBUM_MOVIE_SHOW_TITLE								= "TALB";
	public static String FRAME_BPM													= "TBMP";
	public static String FRAME_COMPOSER												= "TCOM";
	public static String FRAME_CONTENT_TYPE											= "TCON";
	public static String FRAME_COPYRIGHT_MESSAGE									= "TCOP";
	public static String FRAME_ENCODING_TIME										= "TDEN";
	public static String FRAME_PLAYLIST_DELAY										= "TDLY";
	public static String FRAME_ORIGINAL_RELEASE_TIME								= "TDOR";
	public static String FRAME_RECORDING_TIME										= "TDRC";
	public static String FRAME_RELEASE_TIME											= "TDRL";
	public static String FRAME_TAGGING_TIME											= "TDTG";
	public static String FRAME_ENCODED_BY											= "TENC";
	public static String FRAME_LYRICIST_TEXT_WRITER									= "TEXT";
	public static String FRAME_FILE_TYPE											= "TFLT";
	public static String FRAME_INVOLVED_PEOPLE_LIST									= "TIPL";
	public static String FRAME_CONTENT_GROUP_DESCRIPTION							= "TIT1";
	public static String FRAME_TITLE_SONGNAME_CONTENT_DESCRIPTION					= "TIT2";
	public static String FRAME_SUBTITLE_DESCRIPTION_REFINEMENT						= "TIT3";
	public static String FRAME_INITIAL_KEY											= "TKEY";
	public static String FRAME_LANGUAGES											= "TLAN";
	public static String FRAME_LENGTH												= "TLEN";
	public static String FRAME_MUSICIAN_CREDITS_LIST								= "TMCL";
	public static String FRAME_MEDIA_TYPE											= "TMED";
	public static String FRAME_MOOD													= "TMOO";
	public static String FRAME_ORIGINAL_ALBUM_MOVIE_SHOW_TITLE						= "TOAL";
	public static String FRAME_ORIGINAL_FILENAME									= "TOFN";
	public static String FRAME_ORIGINAL_LYRICISTS_TEXT_WRITERS						= "TOLY";
	public static String FRAME_ORIGINAL_ARTISTS_PERFORMERS							= "TOPE";
	public static String FRAME_FILE_OWNER_LICENSEE									= "TOWN";
	public static String FRAME_LEAD_PERFORMERS_SOLOISTS								= "TPE1";
	public static String FRAME_BAND_ORCHESTRA_ACCOMPANIMENT							= "TPE2";
	public static String FRAME_CONDUCTOR_PERFORMER_REFINEMENT						= "TPE3";
	public static String FRAME_INTERPRETED_REMIXED_OR_OTHERWISE_MODIFIED_BY			= "TPE4";
	public static String FRAME_PART_OF_A_SET										= "TPOS";
	public static String FRAME_PRODUCED_NOTICE										= "TPRO";
	public static String FRAME_PUBLISHER											= "TPUB";
	public static String FRAME_TRACK_NUMBER_POSITION_IN_SET							= "TRCK";
	public static String FRAME_INTERNET_RADIO_STATION_NAME							= "TRSN";
	public static String FRAME_INTERNET_RADIO_STATION_OWNER							= "TRSO";
	public static String FRAME_ALBUM_SORT_ORDER										= "TSOA";
	public static String FRAME_PERFORMER_SORT_ORDER									= "TSOP";
	public static String FRAME_TITLE_SORT_ORDER										= "TSOT";
	public static String FRAME_INTERNATIONAL_STANDARD_RECORDING_CODE				= "TSRC";
	public static String FRAME_SOFTWARE_HARDWARE_AND_SETTINGS_USED_FOR_ENCODING		= "TSSE";
	public static String FRAME_SET_SUBTITLE											= "TSST";
	public static String FRAME_USER_DEFINED_TEXT_INFORMATION						= "TXXX";
	public static String FRAME_YEAR													= "TYER";
	public static String FRAME_UNIQUE_FILE_IDENTIFIER								= "UFID";
	public static String FRAME_TERMS_OF_USE											= "USER";
	public static String FRAME_UNSYNCHRONISED_LYRIC_TEXT_TRANSCRIPTION				= "USLT";
	public static String FRAME_COMMERCIAL_INFORMATION								= "WCOM";
	public static String FRAME_COPYRIGHT_LEGAL_INFORMATION							= "WCOP";
	public static String FRAME_OFFICIAL_AUDIO_FILE_WEBPAGE							= "WOAF";
	public static String FRAME_OFFICIAL_ARTIST_PERFORMER_WEBPAGE					= "WOAR";
	public static String FRAME_OFFICIAL_AUDIO_SOURCE_WEBPAGE						= "WOAS";
	public static String FRAME_OFFICIAL_INTERNET_RADIO_STATION_HOMEPAGE				= "WORS";
	public static String FRAME_PAYMENT												= "WPAY";
	public static String FRAME_PUBLISHERS_OFFICIAL_WEBPAGE							= "WPUB";
	public static String FRAME_USER_DEFINED_URL_LINK								= "WXXX";
	
	/**
	 * Lookup list scanned by isValidFrameIdentifier; the array itself is public and mutable, so
	 * replacing an entry here changes what counts as valid.
	 */
	public static String[] frameIdentifiers = new String[] {
		FRAME_AUDIO_ENCRYPTION,
		FRAME_ATTACHED_PICTURE,
		FRAME_AUDIO_SEEK_POINT_INDEX,
		FRAME_COMMENTS,
		FRAME_COMMERCIAL,
		FRAME_ENCRYPTION_METHOD_REGISTRATION,
		FRAME_EQUALISATION_SECOND,
		FRAME_EVENT_TIMING_CODES,
		FRAME_GENERAL_ENCAPSULATED_OBJECT,
		FRAME_GROUP_IDENTIFICATION_REGISTRATION,
		FRAME_LINKED_INFORMATION,
		FRAME_MUSIC_CD_IDENTIFIER,
		FRAME_MPEG_LOCATION_LOOKUP_TABLE,
		FRAME_OWNERSHIP,
		FRAME_PRIVATE,
		FRAME_PLAY_COUNTER,
		FRAME_POPULARIMETER,
		FRAME_POSITION_SYNCHRONISATION,
		FRAME_RECOMMENDED_BUFFER_SIZE,
		FRAME_RELATIVE_VOLUME_ADJUSTMENT_SECOND,
		FRAME_REVERB,
		FRAME_SEEK,
		FRAME_SIGNATURE,
		FRAME_SYNCHRONISED_LYRIC_TEXT,
		FRAME_SYNCHRONISED_TEMPO_CODES,
		FRAME_ALBUM_MOVIE_SHOW_TITLE,
		FRAME_BPM,
		FRAME_COMPOSER,
		FRAME_CONTENT_TYPE,
		FRAME_COPYRIGHT_MESSAGE,
		FRAME_ENCODING_TIME,
		FRAME_PLAYLIST_DELAY,
		FRAME_ORIGINAL_RELEASE_TIME,
		FRAME_RECORDING_TIME,
		FRAME_RELEASE_TIME,
		FRAME_TAGGING_TIME,
		FRAME_ENCODED_BY,
		FRAME_LYRICIST_TEXT_WRITER,
		FRAME_FILE_TYPE,
		FRAME_INVOLVED_PEOPLE_LIST,
		FRAME_CONTENT_GROUP_DESCRIPTION,
		FRAME_TITLE_SONGNAME_CONTENT_DESCRIPTION,
		FRAME_SUBTITLE_DESCRIPTION_REFINEMENT,
		FRAME_INITIAL_KEY,
		FRAME_LANGUAGES,
		FRAME_LENGTH,
		FRAME_MUSICIAN_CREDITS_LIST,
		FRAME_MEDIA_TYPE,
		FRAME_MOOD,
		FRAME_ORIGINAL_ALBUM_MOVIE_SHOW_TITLE,
		FRAME_ORIGINAL_FILENAME,
		FRAME_ORIGINAL_LYRICISTS_TEXT_WRITERS,
		FRAME_ORIGINAL_ARTISTS_PERFORMERS,
		FRAME_FILE_OWNER_LICENSEE,
		FRAME_LEAD_PERFORMERS_SOLOISTS,
		FRAME_BAND_ORCHESTRA_ACCOMPANIMENT,
		FRAME_CONDUCTOR_PERFORMER_REFINEMENT,
		FRAME_INTERPRETED_REMIXED_OR_OTHERWISE_MODIFIED_BY,
		FRAME_PART_OF_A_SET,
		FRAME_PRODUCED_NOTICE,
		FRAME_PUBLISHER,
		FRAME_TRACK_NUMBER_POSITION_IN_SET,
		FRAME_INTERNET_RADIO_STATION_NAME,
		FRAME_INTERNET_RADIO_STATION_OWNER,
		FRAME_ALBUM_SORT_ORDER,
		FRAME_PERFORMER_SORT_ORDER,
		FRAME_TITLE_SORT_ORDER,
		FRAME_INTERNATIONAL_STANDARD_RECORDING_CODE,
		FRAME_SOFTWARE_HARDWARE_AND_SETTINGS_USED_FOR_ENCODING,
		FRAME_SET_SUBTITLE,
		FRAME_USER_DEFINED_TEXT_INFORMATION,
		FRAME_YEAR,
		FRAME_UNIQUE_FILE_IDENTIFIER,
		FRAME_TERMS_OF_USE,
		FRAME_UNSYNCHRONISED_LYRIC_TEXT_TRANSCRIPTION,
		FRAME_COMMERCIAL_INFORMATION,
		FRAME_COPYRIGHT_LEGAL_INFORMATION,
		FRAME_OFFICIAL_AUDIO_FILE_WEBPAGE,
		FRAME_OFFICIAL_ARTIST_PERFORMER_WEBPAGE,
		FRAME_OFFICIAL_AUDIO_SOURCE_WEBPAGE,
		FRAME_OFFICIAL_INTERNET_RADIO_STATION_HOMEPAGE,
		FRAME_PAYMENT,
		FRAME_PUBLISHERS_OFFICIAL_WEBPAGE,
		FRAME_USER_DEFINED_URL_LINK
	};
	
	/**
	 * Linear, case-sensitive scan using equals; a null argument matches nothing and returns false,
	 * and "tit2" is rejected while "TIT2" passes.
	 */
	public static boolean isValidFrameIdentifier(String frameIdentifier) {
		for (int i = 0; i < frameIdentifiers.length; i++) {
			if (frameIdentifiers[i].equals(frameIdentifier)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each row pairs a RingtoneMetaInformation key in column 0 with the frame identifier in column
	 * 1 that holds that value, so TITLE maps to TIT2 and YEAR maps to TYER.
	 */
	public static String[][] metaInformationKeys = new String[][] {
		{RingtoneMetaInformation.TITLE, 		FRAME_TITLE_SONGNAME_CONTENT_DESCRIPTION},
		{RingtoneMetaInformation.ARTIST, 		FRAME_LEAD_PERFORMERS_SOLOISTS},
		{RingtoneMetaInformation.ALBUM, 		FRAME_ALBUM_MOVIE_SHOW_TITLE},
		{RingtoneMetaInformation.YEAR,			FRAME_YEAR},
		{RingtoneMetaInformation.COMMENT, 		FRAME_COMMENTS},
		{RingtoneMetaInformation.TRACK, 		FRAME_TRACK_NUMBER_POSITION_IN_SET},
		{RingtoneMetaInformation.GENRE, 		FRAME_CONTENT_TYPE},
		{RingtoneMetaInformation.COMPOSER, 		FRAME_COMPOSER},
		{RingtoneMetaInformation.ORIGINAL_ARTIST, FRAME_ORIGINAL_ARTISTS_PERFORMERS},
		{RingtoneMetaInformation.COPYRIGHT, 	FRAME_COPYRIGHT_MESSAGE},
		{RingtoneMetaInformation.ENCODED_BY, 	FRAME_ENCODED_BY}
	};
	
	private String identifier;
	/**
	 * Defaults to two zero bytes; toByteArray writes whatever array is stored here, so a flags
	 * array of another length changes the size of the written frame header.
	 */
	private byte[] flags = new byte[2];
	/**
	 * Frame payload without the ten-byte frame header; its length is what toByteArray writes into
	 * the size field.
	 */
	private byte[] data;
	
	/**
	 * Leaves identifier and data null, so the getters return null and toByteArray throws
	 * NullPointerException at identifier.getBytes().
	 */
	public ID3TagSecondVersionFrame() { }
	
	public ID3TagSecondVersionFrame(String identifier, byte[] flags, byte[] data) {
		this.identifier = identifier;
		this.flags = flags;
		this.data = data;
	}
	
	public String getIdentifier() { return identifier; }
	
	public byte[] getData() { return data; }
	
	/**
	 * Byte 0 selects the charset and the remaining bytes are decoded; data must hold at least one
	 * byte, since an empty array makes the copy length negative and throws
	 * NegativeArraySizeException.
	 */
	public String getDataTextInformationFrame() {
		byte[] temp = new byte[data.length - 1];
		System.arraycopy(data, 1, temp, 0, temp.length);
		switch (data[0]) {
			case 1: return new String(temp, Charset.forName("UTF-16"));
			case 2: return new String(temp, Charset.forName("UTF-16BE"));
			case 3: return new String(temp, Charset.forName("UTF-8"));
			default: return new String(temp, Charset.forName("ISO-8859-1"));
		}
	}
	
	/**
	 * Drops the first five bytes (in a COMM frame, the encoding byte, the three-byte language code
	 * and one further byte) and decodes the rest with the platform default charset, ignoring the
	 * encoding byte; exactly five bytes yield "" and fewer throw NegativeArraySizeException.
	 */
	public String getDataCommentsFrame() {
		byte[] temp = new byte[data.length - 5];
		System.arraycopy(data, 5, temp, 0, temp.length);
		return new String(temp);
	}
	
	/**
	 *	Frame
		
		Frame ID      $xx xx xx xx (four characters)
		Size          $xx xx xx xx
		Flags         $xx xx
	 * @throws IOException 
	 */
	public byte[] toByteArray() throws IOException {
		// Output order is the four identifier bytes, the payload size through SynchsafeInteger
		// (not counting this header), the flags, and then the payload.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// getBytes uses the platform default charset; for the ASCII identifiers above this gives
		// four bytes, which the fixed layout needs.
		buffer.write(identifier.getBytes());
		buffer.write(SynchsafeInteger.encode(data.length, 4));
		buffer.write(flags);
		buffer.write(data);
		return buffer.toByteArray();
	}

}
