package com.norvitra.rtcreator.sound.wave;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneMetaInformation;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.sound.riff.DataChunk;
import com.norvitra.rtcreator.sound.riff.FourCC;
import com.norvitra.rtcreator.sound.riff.ListChunk;
import com.norvitra.rtcreator.sound.riff.RIFFChunk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * WAV file parser
 */
public abstract class WaveFile {
	/** Symbolic identifier for WAVE */
	public static final long FOURCC_WAVE = FourCC.getFourCC((byte) 'W', (byte) 'A', (byte) 'V', (byte) 'E');
	/** Symbolic identifier for WAVE-format specific chunk */
	public static final long FOURCC_FMT = FourCC.getFourCC((byte) 'f', (byte) 'm', (byte) 't', (byte) ' ');
	/** Symbolic identifier for WAVE-data specific chunk */
	public static final long FOURCC_FACT = FourCC.getFourCC((byte) 'f', (byte) 'a', (byte) 'c', (byte) 't');
	/** Symbolic identifier for WAVE-data specific chunk */
	public static final long FOURCC_DATA = FourCC.getFourCC((byte) 'd', (byte) 'a', (byte) 't', (byte) 'a');
	/** Symbolic identifier for Metainformation chunk inside RIFF/WAVE */
	public static final long FOURCC_INFO = FourCC.getFourCC((byte) 'I', (byte) 'N', (byte) 'F', (byte) 'O');
	/** Symbolic identifier for title chunk */
	public static final long FOURCC_INAM = FourCC.getFourCC((byte) 'I', (byte) 'N', (byte) 'A', (byte) 'M');
	/** Symbolic identifier for copyright chunk */
	public static final long FOURCC_ICOP = FourCC.getFourCC((byte) 'I', (byte) 'C', (byte) 'O', (byte) 'P');
	/** Symbolic identifier for artist chunk */
	public static final long FOURCC_IART = FourCC.getFourCC((byte) 'I', (byte) 'A', (byte) 'R', (byte) 'T');
	/** Symbolic identifier for creation date chunk */
	public static final long FOURCC_ICRD = FourCC.getFourCC((byte) 'I', (byte) 'C', (byte) 'R', (byte) 'D');
	/** Symbolic identifier for engineer chunk */
	public static final long FOURCC_IENG = FourCC.getFourCC((byte) 'I', (byte) 'E', (byte) 'N', (byte) 'G');
	/** Symbolic identifier for software chunk */
	public static final long FOURCC_ISFT = FourCC.getFourCC((byte) 'I', (byte) 'S', (byte) 'F', (byte) 'T');
	/** Symbolic identifier for commisioned chunk */
	public static final long FOURCC_ICMS = FourCC.getFourCC((byte) 'I', (byte) 'C', (byte) 'M', (byte) 'S');
	/** Symbolic identifier for comment chunk */
	public static final long FOURCC_ICMT = FourCC.getFourCC((byte) 'I', (byte) 'C', (byte) 'M', (byte) 'T');
	/** Symbolic identifier for genre chunk */
	public static final long FOURCC_IGNR = FourCC.getFourCC((byte) 'I', (byte) 'G', (byte) 'N', (byte) 'R');
	/** Symbolic identifier for medium chunk */
	public static final long FOURCC_IMED = FourCC.getFourCC((byte) 'I', (byte) 'M', (byte) 'E', (byte) 'D');
	/** Symbolic identifier for product chunk */
	public static final long FOURCC_IPRD = FourCC.getFourCC((byte) 'I', (byte) 'P', (byte) 'R', (byte) 'D');
	/** Symbolic identifier for subject chunk */
	public static final long FOURCC_ISBJ = FourCC.getFourCC((byte) 'I', (byte) 'S', (byte) 'B', (byte) 'J');
	/** Symbolic identifier for source chunk */
	public static final long FOURCC_ISRC = FourCC.getFourCC((byte) 'I', (byte) 'S', (byte) 'R', (byte) 'C');
	/** Symbolic identifier for technician chunk */
	public static final long FOURCC_ITCH = FourCC.getFourCC((byte) 'I', (byte) 'T', (byte) 'C', (byte) 'H');

	/** Array with chunks to lookup */
	public static final long[] chunkIDArray = new long[] { FOURCC_INAM,
			FOURCC_ICOP, FOURCC_IENG, FOURCC_ICRD, FOURCC_ISFT, FOURCC_IART,
			FOURCC_ICMS, FOURCC_ICMT, FOURCC_IMED, FOURCC_IPRD, FOURCC_ISBJ,
			FOURCC_ISRC, FOURCC_IGNR, FOURCC_ITCH };
	/**
	 * keys to put into the Ringtone metainformation (chunks are translated to
	 * the keys in deep parsing)
	 */
	public static final String[] keys = new String[] {
			RingtoneMetaInformation.TITLE, RingtoneMetaInformation.COPYRIGHT,
			RingtoneMetaInformation.COMPOSER, RingtoneMetaInformation.DATE,
			RingtoneMetaInformation.SOFTWARE, RingtoneMetaInformation.ARTIST,
			RingtoneMetaInformation.COMMISSIONED, RingtoneMetaInformation.COMMENT,
			RingtoneMetaInformation.MEDIUM, RingtoneMetaInformation.PRODUCT,
			RingtoneMetaInformation.SUBJECT, RingtoneMetaInformation.SOURCE,
			RingtoneMetaInformation.GENRE,
			RingtoneMetaInformation.TECHNICIAN };

	/**
	 * Get ID of codec used to write wave data
	 */
	public abstract int getFormatTag();

	/**
	 * Set ID of codec used to write wave data
	 * 
	 * @param formatTag
	 *            code of format used for writing
	 */
	public void setFormatTag(int formatTag) {
	}

	/** Number of channels ( 1 for mono, 2 for stereo ) */
	protected int channels;
	/** Sampling rate ( Hz ) */
	protected int samplingRate;
	/** Average bytes per second used */
	protected int avgBytesPerSec;
	/** Block align ( min used portion of wave data ) */
	protected int blockAlign;
	/** Raw wave data */
	protected byte[] data;
	/** Metainformation */
	protected Map info = new HashMap();

	/**
	 * Get number of channels
	 * 
	 * @return number of channels ( 1 for mono, 2 for stereo )
	 */
	public int getChannels() {
		return channels;
	}

	/**
	 * Set number of channels
	 * 
	 * @param channels
	 *            number of channels ( 1 for mono, 2 for stereo )
	 */
	public void setChannels(int channels) {
		this.channels = channels;
	}

	/**
	 * get sampling rate
	 * 
	 * @return sampling rate ( Hz )
	 */
	public int getSamplingRate() {
		return samplingRate;
	}

	/**
	 * Set sampling rate
	 * 
	 * @param samplingRate
	 *            sampling rate ( Hz )
	 */
	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}

	/**
	 * Get average bytes per second used
	 * 
	 * @return average bytes per second used
	 */
	public int getAvgBytesPerSec() {
		return avgBytesPerSec;
	}

	/**
	 * Set average bytes per second used
	 * 
	 * @param avgBytesPerSec
	 *            average bytes per second used
	 */
	public void setAvgBytesPerSec(int avgBytesPerSec) {
		this.avgBytesPerSec = avgBytesPerSec;
	}

	/**
	 * Get block align ( min used portion of wave data )
	 * 
	 * @return block align ( min used portion of wave data )
	 */
	public int getBlockAlign() {
		return blockAlign;
	}

	/**
	 * Set block align ( min used portion of wave data )
	 * 
	 * @param blockAlign
	 *            block align ( min used portion of wave data )
	 */
	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	/**
	 * Get raw wave data
	 * 
	 * @return raw wave data
	 */
	public byte[] getData() {
		// Returns the stored array itself, so changes to it show up in later conversions.
		return data;
	}

	/**
	 * Set raw wave data
	 * 
	 * @param data
	 *            raw wave data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Add WAVE meta information
	 * 
	 * @param key
	 *            key for the information area
	 * @param value
	 *            value to associate with key
	 */
	public void addComment(String key, String value) {
		// The key becomes the INFO chunk ID in convertToRiff, so it should be a four-character ID
		// string. A repeated key replaces the earlier value.
		info.put(key, value);
	}

	/**
	 * Check that the comment is present
	 * 
	 * @param key
	 *            key for the information area
	 * @return true if the comment if present
	 */
	public boolean containsComment(String key) {
		return info.containsKey(key);
	}

	/**
	 * Get WAVE meta information
	 * 
	 * @param key
	 *            key for the information area
	 * @return value to associate with key
	 */
	public String getComment(String key) {
		return (String) info.get(key);
	}

	/**
	 * Return information storage
	 * 
	 * @return information storage
	 */
	public Map getInfo() {
		// This is the live map. convertToRiff expects String keys and String values, and other
		// types fail there with ClassCastException.
		return info;
	}

	/**
	 * Set information storage
	 * 
	 * @param info
	 *            information storage to be set
	 */
	public void setInfo(Map info) {
		// The map is used as given, and later addComment calls write into it.
		this.info = info;
	}

	/**
	 * Save metainformation into ringtone
	 * 
	 * @param ringtone
	 *            ringtone to store metainformation in
	 */
	public void createMetaInformation(PCMRingtone ringtone) {
		for (int i = 0; i < chunkIDArray.length; i++) {
			if (info.containsKey(new FourCC(chunkIDArray[i]).toString())) {
				// Only IDs present in info are copied. They overwrite the same keys in the
				// ringtone, and other ringtone entries are left alone.
				ringtone.getMetaInfo().getMetaInfo().put(keys[i],
						(String) info.get(new FourCC(chunkIDArray[i]).toString()));
			}
		}
	}

	/**
	 * Convert RIFF/WAVE chunk data to a ringtone
	 * 
	 * @return Ringtone object
	 * @throws RingtoneParseException
	 *             if wrong RIFF/WAVE representation passed for conversion
	 */
	public final Ringtone convertToRingtone() throws RingtoneParseException {
		// Metadata is copied before the codec step. If convertSpecificData throws
		// RingtoneParseException, no ringtone is returned.
		PCMRingtone ringtone = new PCMRingtone();
		createMetaInformation(ringtone);
		convertSpecificData(ringtone);
		return ringtone;
	}

	/**
	 * Store codec-specific data into ringtone
	 * 
	 * @param ringtone
	 *            ringtone to store data in
	 */
	protected abstract void convertSpecificData(PCMRingtone ringtone)
			throws RingtoneParseException;

	/**
	 * Convert WAV file data to RIFF representation
	 * 
	 * @return WAV representation of data
	 */
	public final RIFFChunk convertToRiff() {
		// write RIFF header
		RIFFChunk riffChunk = new RIFFChunk(new FourCC(FourCC.FOURCC_RIFF), 0L, new FourCC(WaveFile.FOURCC_WAVE));
		// Format bytes are built in memory first so their length is known when the fmt chunk is
		// created. The base fields take 2+2+4+4+2 = 14 bytes, and subclasses may append more. Data
		// must be set before this call, because a null array fails when the data chunk is built.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			writeRiffFormatChunk(dos);
		} catch (IOException e) {
			// should never happen
			throw new RingtoneConvertException("Error creating WAVE format chunk");
		}

		byte[] dataBytes = baos.toByteArray();
		DataChunk formatChunk = new DataChunk(new FourCC(FOURCC_FMT), dataBytes.length, dataBytes);
		// Subchunks are added in the order fmt, optional fact, data, then LIST/INFO.
		riffChunk.addSubChunk(formatChunk);

		// some codecs need FACT chunk
		addFactChunk(riffChunk);

		// write data
		DataChunk dataChunk = new DataChunk(new FourCC(FOURCC_DATA), getData().length, getData());
		riffChunk.addSubChunk(dataChunk);
		// write metainformation
		if (!info.isEmpty()) {
			// write wave meta info
			ListChunk listChunk = new ListChunk(new FourCC(FourCC.FOURCC_LIST), 0L, new FourCC(WaveFile.FOURCC_INFO));
			// HashMap iteration order is unspecified, so the order of INFO subchunks can differ
			// between runs.
			for (Iterator it = info.keySet().iterator(); it.hasNext();) {
				String key = ((String) it.next());
				// Only the first four bytes of the key, in the platform default charset, form the
				// chunk ID. A shorter key throws ArrayIndexOutOfBoundsException. Values are also
				// encoded with the default charset and get no terminator.
				byte[] bytes = key.getBytes();
				DataChunk fileChunk = new DataChunk(new FourCC(FourCC.getFourCC(bytes[0], bytes[1], bytes[2], bytes[3])),
						((String) info.get(key)).getBytes().length, ((String) info.get(key)).getBytes());
				listChunk.addSubChunk(fileChunk);
			}
			riffChunk.addSubChunk(listChunk);
		}
		// The RIFF and LIST headers were created with size 0. This call must come last, after
		// every subchunk is added.
		riffChunk.revalidateSize();
		return riffChunk;
	}

	/**
	 * Write codec-specific chunk format data
	 * 
	 * @param dos
	 *            stream to write data to
	 */
	protected void writeRiffFormatChunk(DataOutputStream dos) throws IOException {
		// 2 bytes: wave format
		dos.writeShort(NumericUtils.revertBytes((short) getFormatTag()));
		// 2 bytes: number of channels
		dos.writeShort(NumericUtils.revertBytes((short) getChannels()));
		// 4 bytes: samples per second
		dos.writeInt(NumericUtils.revertBytes(getSamplingRate()));
		// 4 bytes: average byte rate
		dos.writeInt(NumericUtils.revertBytes(getAvgBytesPerSec()));
		// 2 bytes: block align ( block length in bytes )
		dos.writeShort(NumericUtils.revertBytes((short) getBlockAlign()));
	}

	/**
	 * Parse codec-specific format data
	 * 
	 * @param dis
	 *            stream to read format from
	 */
	public abstract void parseSpecificFormatData(DataInputStream dis) throws IOException;

	/**
	 * Add RIFF/WAVE fact chunk into file (for some codecs)
	 * 
	 * @param riffChunk
	 *            target RIFF/WAVE representation
	 */
	protected abstract void addFactChunk(RIFFChunk riffChunk);

	/**
	 * Fill WAVE metainformation by the data passed
	 * 
	 * @param info
	 *            information storage key ( WAVE Metainformation chunk ID )
	 * @param value
	 *            information value associated with the key
	 * @param wave
	 *            WAVE file to use
	 */
	private static void putMetaInformation(long info, String value, WaveFile wave) {
	}

	/**
	 * Copy metainformation into wave file
	 * 
	 * @param ringtone
	 *            ringtone to take metainformation from
	 * @param wave
	 *            target wave file
	 */
	protected static void copyInfo(Ringtone ringtone, WaveFile wave) {
		// write wave meta info
		for (int i = 0; i < chunkIDArray.length; i++) {
			// Null and empty values are skipped, so no empty INFO chunk is produced. A matching ID
			// already in wave.info is overwritten, and other entries stay.
			if (ringtone.getMetaInfo().getStringInfo(keys[i]) != null
					&& ringtone.getMetaInfo().getStringInfo(keys[i]).length() != 0) {
				wave.info.put(
						new FourCC(chunkIDArray[i]).toString(),
						ringtone.getMetaInfo().getStringInfo(keys[i]));
			}
		}
	}

	/**
	 * Create WAVE file from ringtone and set of parameters
	 * 
	 * @param ringtone
	 *            ringtone to use
	 * @return WAVE file formed
	 */
	public abstract WaveFile createFromRingtone(PCMRingtone ringtone, Options options);

}
