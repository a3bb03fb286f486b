package com.norvitra.rtcreator.sound.compact;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.SampleHeader;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.codecs.QCPConverter;
import com.norvitra.rtcreator.codecs.QCPParser;
import com.norvitra.rtcreator.math.IMABlock;
import com.norvitra.rtcreator.math.YamahaADPCMCodec;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileContentsChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileMetaInfoChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileNoteChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileOneByteChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileTrackChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileTwoByteChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileVersionChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileWaveChunk;
import com.norvitra.rtcreator.sound.compact.events.ADPCMHeaderEvent;
import com.norvitra.rtcreator.sound.compact.events.BankChangeEvent;
import com.norvitra.rtcreator.sound.compact.events.EndOfTrackEvent;
import com.norvitra.rtcreator.sound.compact.events.Event;
import com.norvitra.rtcreator.sound.compact.events.NoteEvent;
import com.norvitra.rtcreator.sound.compact.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.compact.events.TimebaseTempoEvent;
import com.norvitra.rtcreator.sound.compact.events.WaveExtensibleInfoEvent;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base of the compact media files, Qualcomm CMX (cmid) and i-mode MFi (melo). Both hold a file
 * header (file type, file length, header length, content type, content type info, number of
 * tracks and the header subchunks: four character type, two bytes length, data) followed by the
 * track chunks ("trac", four bytes length, events). Every event starts with a one byte delta
 * time; a note event has a status byte (channel in the upper two bits, note in the lower six),
 * a gate time byte and, if the note chunk says so, a velocity / octave shift byte; the status byte
 * 0xFF starts the other events (0xFF, event id, one data byte, or 0xFF, 0xF0..0xFF, two bytes
 * length and data). The first track begins with the timebase / tempo event (0xFF, 0xC0 + timebase
 * code, tempo in beats per minute).
 */
public abstract class CompactMediaFile
{
	// Chunk types
	public static final String CONTENTS = "cnts";
	public static final String VERSION = "vers";
	public static final String PROTECTION = "prot";
	public static final String SOURCE = "sorc";
	public static final String TOOL = "supt";
	public static final String NOTE = "note";
	public static final String EXTENSION_NORMAL = "exst";
	public static final String EXTENSION_A = "exsa";
	public static final String EXTENSION_B = "exsb";
	public static final String EXTENSION_C = "exsc";
	public static final String WAVE = "wave";
	public static final String TRACK = "trac";

	// Contents listed in the contents chunk
	public static final String CONTENT_SONG = "SONG";
	public static final String CONTENT_WAVE = "WAVE";

	/**
	 * Timebases (ticks per quarter note) indexed by the timebase code of the tempo event; -1 marks
	 * the unused codes
	 */
	private static final int[] TIMEBASES = { 6, 12, 24, 48, 96, 192, 384, -1, 15, 30, 60, 120, 240, 480, 960, -1 };

	private static final int CHANNELS_PER_TRACK = 4;
	private static final int MAX_GATE_TIME = 255;
	private static final int MIN_TEMPO = 20;
	private static final int MAX_TEMPO = 255;
	private static final int PERCUSSION_BANK = 0x3F;
	private static final int PERCUSSION_CHANNEL = 9;

	// Note number 0 of the status byte and the octave shifts of the velocity byte
	private static final int NOTE_BASE = 45;
	private static final int[] OCTAVE_SHIFTS = { 0, 12, -24, -12 };
	private static final int LOWEST_KEY = 21;
	private static final int HIGHEST_KEY = 119;

	private static final int DEFAULT_PPQN = 48;
	private static final int DEFAULT_TEMPO = 500000;
	private static final int DEFAULT_VELOCITY = 64;

	private static final int MAX_WAVE_DATA = 0xFFFF - WaveExtensibleInfoEvent.HEADER_LENGTH;

	private CompactMediaFileHeader header;
	private Vector trackChunks = new Vector();

	// Timebase of the file and tempo in microseconds per quarter note
	private int ppqn = DEFAULT_PPQN;
	private int tempo = DEFAULT_TEMPO;

	/**
	 * Parses the bytes of a file
	 * 
	 * @param fileBytes
	 *            File bytes
	 */
	public abstract void parse(byte[] fileBytes) throws RingtoneParseException;

	/**
	 * @return New file holding the ringtone
	 */
	public abstract CompactMediaFile createFromRingtone(PolyRingtone ringtone, Options options);

	/**
	 * Sets an empty header of the file type
	 */
	public abstract void createHeader();

	/**
	 * Parses an extensible info event (0xFF 0xFF) that this class does not know.
	 * 
	 * @param offset
	 *            Offset of the event (its delta time) in the track data
	 * @param data
	 *            Track data
	 * @param length
	 *            Length of the event data, as given by the event
	 * @return Event or <code>null</code>
	 */
	public abstract Event parseExtraEvent(int offset, byte[] data, int length);

	/**
	 * Adds the events of the PCM score of the ringtone to the track chunk
	 */
	public abstract void convertPCMScore(PolyRingtone ringtone, CompactMediaFileTrackChunk trackChunk, Options options);

	/**
	 * Processes the PCM score read from the file before it is given to the ringtone
	 */
	public abstract PCMScore processPCMScore(PCMScore pcmScore);

	public CompactMediaFileHeader getHeader()
	{
		return header;
	}

	public void setHeader(CompactMediaFileHeader header)
	{
		this.header = header;
	}

	public Vector getTrackChunks()
	{
		return trackChunks;
	}

	public void addTrackChunk(CompactMediaFileTrackChunk trackChunk)
	{
		trackChunks.add(trackChunk);
	}

	/**
	 * @param ppqn
	 *            Timebase of the file, a value of the timebase table
	 */
	public void setPpqn(int ppqn)
	{
		this.ppqn = ppqn;
	}

	/**
	 * Sets the tempo; the file holds it in beats per minute, from 20 to 255, so a tempo out of
	 * that range is set to the nearest one in it.
	 * 
	 * @param tempo
	 *            Tempo in microseconds per quarter note
	 */
	public void setTempo(int tempo)
	{
		int bpm = 60000000 / tempo;

		if (bpm < MIN_TEMPO)
			tempo = 60000000 / MIN_TEMPO;

		if (bpm > MAX_TEMPO)
			tempo = 60000000 / MAX_TEMPO;

		this.tempo = tempo;
	}

	/**
	 * @param ppqn
	 *            Ticks per quarter note
	 * @return Code of the timebase equal to ppqn, or else of the largest timebase below it (of the
	 *         smallest timebase if there is none)
	 */
	public static int getTimeBaseIndex(int ppqn)
	{
		int index = 0;

		for (int i = 0; i < TIMEBASES.length; i++)
		{
			if (TIMEBASES[i] == ppqn)
				return i;

			if (TIMEBASES[i] < ppqn && TIMEBASES[i] > TIMEBASES[index])
				index = i;
		}

		return index;
	}

	/**
	 * @param index
	 *            Timebase code
	 * @return Timebase (ticks per quarter note) or -1 if the code is not used
	 */
	public static int getTimebase(int index)
	{
		if (index < 0 || index >= TIMEBASES.length)
			return -1;

		return TIMEBASES[index];
	}

	/**
	 * @return File bytes: the header followed by the track chunks
	 */
	public byte[] convert()
	{
		try
		{
			ByteArrayOutputStream tracks = new ByteArrayOutputStream();

			for (int i = 0; i < trackChunks.size(); i++)
				tracks.write(((CompactMediaFileTrackChunk) trackChunks.get(i)).getBytes(i, ppqn, tempo));

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(header.getBytes(tracks.size()));
			output.write(tracks.toByteArray());

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			throw new RingtoneConvertException("Error writing compact media file: " + ioException.getMessage());
		}
	}

	/**
	 * Adds the notes of up to four parts of the score, from the part given on, to the track chunk,
	 * one channel a part: bank and program change at the start, then the note events, then the end
	 * of track. Times are scaled from the score to the timebase and tempo of the file. Before the
	 * first track, when no PCM track precedes it, the timebase is lowered until the longest note
	 * fits into the one byte gate time.
	 * 
	 * @param score
	 *            Score
	 * @param trackChunk
	 *            Track chunk
	 * @param options
	 *            Options
	 * @param firstPart
	 *            Index of the first part to convert
	 */
	public void convertParts(Score score, CompactMediaFileTrackChunk trackChunk, Options options, int firstPart)
	{
		if (firstPart == 0 && trackChunks.isEmpty())
			chooseTimebase(score);

		double scale = getTickScale(score);
		Vector events = new Vector();
		int endTime = 0;

		for (int i = firstPart; i < firstPart + CHANNELS_PER_TRACK && i < score.getPartsCount(); i++)
		{
			Part part = score.getPart(i);
			int channel = i - firstPart;
			int program = part.getInstrument() < 0 ? 0 : part.getInstrument();

			events.add(new BankChangeEvent(0, program, channel, part.getChannel()));
			events.add(new ProgramChangeEvent(0, program, channel, part.getChannel()));

			for (int j = 0; j < part.getNotes().size(); j++)
			{
				if (!(part.getNotes().get(j) instanceof TimeNote))
					continue;

				TimeNote note = (TimeNote) part.getNotes().get(j);
				int start = (int) Math.round(note.getTime() * scale);
				int gateTime = (int) Math.round((note.getTime() + note.getDuration()) * scale) - start;

				if (gateTime < 1)
					gateTime = 1;

				if (gateTime > MAX_GATE_TIME)
					gateTime = MAX_GATE_TIME;

				int velocity = Math.max(0, Math.min(127, note.getVelocity()));

				NoteEvent noteEvent = new NoteEvent((byte) 4, (byte) channel, (byte) getKeyInRange(note.getNote()), gateTime,
						(byte) velocity);
				noteEvent.setTime(start);
				events.add(noteEvent);

				endTime = Math.max(endTime, start + gateTime);
			}
		}

		Collections.sort(events);
		events.add(new EndOfTrackEvent(endTime));

		trackChunk.getEvents().addAll(events);
	}

	/**
	 * Lowers the timebase of the file until the longest note of the score fits into the gate time
	 */
	private void chooseTimebase(Score score)
	{
		int longest = 0;

		for (int i = 0; i < score.getPartsCount(); i++)
		{
			Vector notes = score.getPart(i).getNotes();

			for (int j = 0; j < notes.size(); j++)
			{
				if (notes.get(j) instanceof TimeNote)
					longest = Math.max(longest, ((TimeNote) notes.get(j)).getDuration());
			}
		}

		int[] timebases = TIMEBASES.clone();
		Arrays.sort(timebases);
		int current = ppqn;

		for (int i = timebases.length - 1; i >= 0; i--)
		{
			if (timebases[i] <= 0 || timebases[i] > current)
				continue;

			ppqn = timebases[i];

			if (Math.round(longest * getTickScale(score)) <= MAX_GATE_TIME)
				return;
		}
	}

	/**
	 * @return Number of file ticks for one score tick
	 */
	private double getTickScale(Score score)
	{
		// The tempo that the file holds, in microseconds per quarter note
		double fileTempo = 60000000.0 / (60000000 / tempo);

		return (double) ppqn * score.getTempo() / ((double) score.getPpqn() * fileTempo);
	}

	/**
	 * @return Key moved by octaves into the range that the note events can hold
	 */
	private int getKeyInRange(int key)
	{
		while (key < LOWEST_KEY)
			key += 12;

		while (key > HIGHEST_KEY)
			key -= 12;

		return key;
	}

	/**
	 * Gives each pair of sample data and gate time in the list an id, in the order of the list.
	 * 
	 * @param sampleHeaders
	 *            Sample headers
	 * @return Table of ids (String) by "dataId#gateTime"
	 */
	public Hashtable createSampleHeadersTable(List sampleHeaders)
	{
		Hashtable table = new Hashtable();

		for (int i = 0; i < sampleHeaders.size(); i++)
		{
			SampleHeader sampleHeader = (SampleHeader) sampleHeaders.get(i);
			String key = new StringBuffer().append(sampleHeader.getDataId()).append("#").append(sampleHeader.getGateTime()).toString();

			if (!table.containsKey(key))
				table.put(key, String.valueOf(table.size()));
		}

		return table;
	}

	/**
	 * @return <code>true</code> if a sample header before the index plays the same sample data
	 *         for the same gate time (the wave was sent already)
	 */
	public boolean isSampleHeaderProcessed(SampleHeader sampleHeader, List sampleHeaders, int index)
	{
		for (int i = 0; i < index && i < sampleHeaders.size(); i++)
		{
			SampleHeader previous = (SampleHeader) sampleHeaders.get(i);

			if (previous.getDataId() == sampleHeader.getDataId() && previous.getGateTime() == sampleHeader.getGateTime())
				return true;
		}

		return false;
	}

	/**
	 * Creates the wave event of a packet of a wave: the samples coded in IMA ADPCM, or in QCELP 13K
	 * when that option is checked. A wave played again (wave mode 2) holds no samples.
	 * 
	 * @param wave
	 *            Packet (16 bit mono)
	 * @param sampleHeader
	 *            Sample header the packet belongs to
	 * @param options
	 *            Options
	 * @param waveMode
	 *            1 for a packet of a wave, 2 for a wave sent before
	 * @param waveId
	 *            Id of the wave (see createSampleHeadersTable)
	 * @param timeOffset
	 *            Time of the packet from the start of the sample
	 * @return Wave event
	 */
	public WaveExtensibleInfoEvent getWaveEvent(Wave wave, SampleHeader sampleHeader, Options options, int waveMode, int waveId,
			int timeOffset)
	{
		int channel = waveId / 100;
		int channelID = waveId % 100;
		byte previousFlag = (byte) (waveMode != 2 && timeOffset > 0 ? 1 : 0);

		if (waveMode == 2)
			return new WaveExtensibleInfoEvent(channel, channelID, (byte) waveMode, previousFlag, WaveExtensibleInfoEvent.CODEC_IMA_ADPCM,
					wave.getSamplingRate(), 0, 0, new byte[0]);

		if (options.checked(" QCELP-13K"))
		{
			Wave packet = wave;
			if (packet.getSamplingRate() != 8000)
				packet = packet.resample(8000);

			byte[] data = new QCPConverter().convert(new PCMRingtone(packet), options);

			return new WaveExtensibleInfoEvent(channel, channelID, (byte) waveMode, previousFlag, WaveExtensibleInfoEvent.CODEC_QCELP, 8000,
					0, packet.getChannel(0).getSamples().length, data);
		}

		int[] samples = wave.getChannel(0).getSamples();
		int blockSize = wave.getSamplingRate() == 32000 ? 512 : 256;
		int samplesPerBlock = 2 * (blockSize - 4) + 1;
		int blocks = (samples.length + samplesPerBlock - 1) / samplesPerBlock;
		int samplesCount = samples.length;

		if (blocks > MAX_WAVE_DATA / blockSize)
		{
			blocks = MAX_WAVE_DATA / blockSize;
			samplesCount = blocks * samplesPerBlock;
		}

		int[] blockSamples = new int[blocks * samplesPerBlock];
		System.arraycopy(samples, 0, blockSamples, 0, samplesCount);

		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(output);

			for (int i = 0; i < blocks; i++)
			{
				IMABlock imaBlock = new IMABlock();
				imaBlock.encode(blockSamples, i * samplesPerBlock, samplesPerBlock);
				imaBlock.write(dataOutput);
			}
			dataOutput.close();

			return new WaveExtensibleInfoEvent(channel, channelID, (byte) waveMode, previousFlag, WaveExtensibleInfoEvent.CODEC_IMA_ADPCM,
					wave.getSamplingRate(), blockSize, samplesCount, output.toByteArray());
		}
		catch (IOException ioException)
		{
			throw new RingtoneConvertException("Error writing IMA ADPCM blocks");
		}
	}

	/**
	 * Glues identical waves of the PCM score into one sample data.
	 * 
	 * @param pcmScore
	 *            PCM score holding waves
	 * @return PCM score holding CompactMediaFileSampleData, whose wave ID divided by 100 tells the
	 *         wave, and the sample headers pointing at them, ordered by offset
	 */
	public PCMScore glueWaves(PCMScore pcmScore)
	{
		PCMScore result = new PCMScore();
		List waves = new ArrayList();
		int[] dataIds = new int[pcmScore.getSampleData().size()];

		for (int i = 0; i < pcmScore.getSampleData().size(); i++)
		{
			Wave wave = (Wave) pcmScore.getSampleData().get(i);
			dataIds[i] = -1;

			for (int j = 0; j < waves.size() && dataIds[i] == -1; j++)
			{
				if (isSameWave(wave, (Wave) waves.get(j)))
					dataIds[i] = j;
			}

			if (dataIds[i] == -1)
			{
				waves.add(wave);
				dataIds[i] = result.addSampleData(new CompactMediaFileSampleData(100 * (waves.size() - 1), wave));
			}
		}

		for (int i = 0; i < pcmScore.getSampleHeaders().size(); i++)
		{
			SampleHeader sampleHeader = (SampleHeader) pcmScore.getSampleHeaders().get(i);
			result.addSampleHeader(new SampleHeader(sampleHeader.getOffset(), sampleHeader.getGateTime(), dataIds[sampleHeader.getDataId()]));
		}

		Collections.sort(result.getSampleHeaders());

		return result;
	}

	private boolean isSameWave(Wave first, Wave second)
	{
		if (first.getChannelCount() != second.getChannelCount() || first.getSamplingRate() != second.getSamplingRate())
			return false;

		for (int i = 0; i < first.getChannelCount(); i++)
		{
			if (!Arrays.equals(first.getChannel(i).getSamples(), second.getChannel(i).getSamples()))
				return false;
		}

		return true;
	}

	/**
	 * Parses the header (from the header length on) and the track chunks of a file.
	 * 
	 * @param stream
	 *            File bytes after the file type and the file length
	 */
	public void parseHeaderAndTrackChunks(ByteArrayInputStream stream) throws RingtoneParseException
	{
		DataInputStream input = new DataInputStream(stream);

		try
		{
			createHeader();
			header.setFileHeaderString(header.getFileHeaderString());

			int headerLength = input.readUnsignedShort();
			if (headerLength < 3)
				throw new RingtoneParseException("Invalid header length");

			byte[] headerData = new byte[headerLength];
			input.readFully(headerData);

			header.setContentType(headerData[0]);
			header.setContentTypeInfo(headerData[1]);
			header.setNumberOfTracks(headerData[2]);

			int position = 3;
			while (position + 6 <= headerLength)
			{
				String type = new String(headerData, position, 4, "ISO-8859-1");
				int size = ((headerData[position + 4] & 0xFF) << 8) + (headerData[position + 5] & 0xFF);
				position += 6;

				if (position + size > headerLength)
					throw new RingtoneParseException("Invalid header chunk " + type);

				byte[] data = new byte[size];
				System.arraycopy(headerData, position, data, 0, size);
				header.addChunk(createChunk(type, data));
				position += size;
			}

			CompactMediaFileNoteChunk noteChunk = header.getNoteChunk();
			boolean velocityByte = noteChunk != null && noteChunk.getNoteMessageConfig() == 1;

			trackChunks.clear();
			while (stream.available() >= 8)
			{
				byte[] type = new byte[4];
				input.readFully(type);
				int length = input.readInt();

				if (length < 0 || length > stream.available())
					throw new RingtoneParseException("Invalid chunk length");

				byte[] data = new byte[length];
				input.readFully(data);

				if (new String(type, "ISO-8859-1").equals(TRACK))
					addTrackChunk(new CompactMediaFileTrackChunk(length, parseEvents(data, velocityByte)));
			}
		}
		catch (IOException ioException)
		{
			throw new RingtoneParseException("Compact media file is truncated", ioException);
		}
	}

	private CompactMediaFileChunk createChunk(String type, byte[] data)
	{
		if (type.equals(CONTENTS))
		{
			Vector contents = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(new String(data), ";");
			while (tokenizer.hasMoreTokens())
				contents.add(tokenizer.nextToken());

			return new CompactMediaFileContentsChunk(data.length, contents);
		}

		if (type.equals(VERSION) && data.length == 4)
			return new CompactMediaFileVersionChunk(new String(data));

		if (type.equals(NOTE) && data.length == 2)
			return new CompactMediaFileNoteChunk(data[1]);

		if (type.equals(SOURCE) && data.length == 1)
			return new CompactMediaFileOneByteChunk(type, data[0]);

		if (type.equals(WAVE) && data.length == 1)
			return new CompactMediaFileWaveChunk(data[0]);

		if ((type.equals(EXTENSION_NORMAL) || type.equals(EXTENSION_A) || type.equals(EXTENSION_B) || type.equals(EXTENSION_C))
				&& data.length == 2)
			return new CompactMediaFileTwoByteChunk(type, ((data[0] & 0xFF) << 8) + (data[1] & 0xFF));

		return new CompactMediaFileMetaInfoChunk(type, new String(data));
	}

	/**
	 * Parses the events of a track chunk. Events of no use for the ringtone are skipped; their
	 * delta times still count.
	 * 
	 * @param data
	 *            Track chunk data
	 * @param velocityByte
	 *            <code>true</code> if note events have the velocity byte
	 * @return Events, each with its absolute time
	 */
	private Vector parseEvents(byte[] data, boolean velocityByte)
	{
		Vector events = new Vector();
		int time = 0;
		int position = 0;

		while (position < data.length)
		{
			int start = position;
			if (position + 3 > data.length)
				throw new RingtoneParseException("Invalid track event at " + start);

			time += data[position] & 0xFF;
			int status = data[position + 1] & 0xFF;
			position += 2;
			Event event = null;

			if ((status & 0x3F) != 0x3F)
			{
				// Note
				int gateTime = data[position++] & 0xFF;
				int velocity = DEFAULT_VELOCITY;
				int octaveShift = 0;

				if (velocityByte)
				{
					if (position >= data.length)
						throw new RingtoneParseException("Invalid note event at " + start);

					velocity = ((data[position] & 0xFF) >> 2) * 2;
					octaveShift = data[position] & 0x03;
					position++;
				}

				int key = NOTE_BASE + (status & 0x3F) + OCTAVE_SHIFTS[octaveShift];
				event = new NoteEvent((byte) (velocityByte ? 4 : 3), (byte) (status >> 6), (byte) key, gateTime, (byte) velocity,
						(byte) octaveShift);
			}
			else
			{
				int id = data[position++] & 0xFF;

				if (id >= 0xF0)
				{
					// Extensible info: two bytes length and data
					if (position + 2 > data.length)
						throw new RingtoneParseException("Invalid track event at " + start);

					int length = ((data[position] & 0xFF) << 8) + (data[position + 1] & 0xFF);
					position += 2;

					if (position + length > data.length)
						throw new RingtoneParseException("Invalid track event at " + start);

					if (status == 0xFF && id == 0xFF)
					{
						if (length >= WaveExtensibleInfoEvent.HEADER_LENGTH && (data[position] & 0xFF) == WaveExtensibleInfoEvent.WAVE_INFO_ID)
							event = parseWaveEvent(data, position, length);
						else
							event = parseExtraEvent(start, data, length);
					}
					position += length;
				}
				else
				{
					if (position >= data.length)
						throw new RingtoneParseException("Invalid track event at " + start);

					int value = data[position++] & 0xFF;

					if (status == 0xFF)
					{
						if (id >= 0xC0 && id <= 0xCF)
							event = new TimebaseTempoEvent((byte) id, value);
						else if (id == 0xE0)
							event = new ProgramChangeEvent(value >> 6, value & 0x3F);
						else if (id == 0xE1)
							event = new BankChangeEvent(value >> 6, value & 0x3F);
						else if (id == 0xDF)
							event = new EndOfTrackEvent();
					}
				}
			}

			if (event != null)
			{
				event.setTime(time);
				events.add(event);

				if (event instanceof EndOfTrackEvent)
					break;
			}
		}

		return events;
	}

	private WaveExtensibleInfoEvent parseWaveEvent(byte[] data, int position, int length)
	{
		int samplesCount = ((data[position + 12] & 0xFF) << 24) + ((data[position + 13] & 0xFF) << 16) + ((data[position + 14] & 0xFF) << 8)
				+ (data[position + 15] & 0xFF);
		byte[] waveData = new byte[length - WaveExtensibleInfoEvent.HEADER_LENGTH];
		System.arraycopy(data, position + WaveExtensibleInfoEvent.HEADER_LENGTH, waveData, 0, waveData.length);

		WaveExtensibleInfoEvent event = new WaveExtensibleInfoEvent(data[position + 1] & 0xFF, data[position + 2] & 0xFF, data[position + 3],
				data[position + 4], data[position + 7], ((data[position + 8] & 0xFF) << 8) + (data[position + 9] & 0xFF),
				((data[position + 10] & 0xFF) << 8) + (data[position + 11] & 0xFF), samplesCount, waveData);
		event.setPacketOffset(((data[position + 5] & 0xFF) << 8) + (data[position + 6] & 0xFF));

		return event;
	}

	/**
	 * Converts the file into a ringtone: the timebase and tempo of the first tempo event become
	 * those of the score, each channel of a track that has notes becomes a part (its instrument
	 * from the bank and program changes, percussion bank on channel 9) and the waves become the
	 * PCM score.
	 * 
	 * @return Ringtone
	 */
	public PolyRingtone convertToRingtone()
	{
		PolyRingtone ringtone = new PolyRingtone();
		Score score = ringtone.getScore();
		Vector tempoEvents = new Vector();

		for (int i = 0; i < trackChunks.size(); i++)
		{
			Vector events = ((CompactMediaFileTrackChunk) trackChunks.get(i)).getEvents();
			for (int j = 0; j < events.size(); j++)
			{
				if (events.get(j) instanceof TimebaseTempoEvent)
					tempoEvents.add(events.get(j));
			}
		}
		Collections.sort(tempoEvents);

		int scorePpqn = DEFAULT_PPQN;
		int scoreTempo = DEFAULT_TEMPO;

		if (!tempoEvents.isEmpty())
		{
			TimebaseTempoEvent first = (TimebaseTempoEvent) tempoEvents.get(0);

			if (getTimebase(first.getTimebaseCode()) > 0)
				scorePpqn = getTimebase(first.getTimebaseCode());

			if (first.getTempo() > 0)
				scoreTempo = 60000000 / first.getTempo();
		}
		score.setPpqn(scorePpqn);
		score.setTempo(scoreTempo);

		PCMScore pcmScore = new PCMScore();
		Hashtable waveStreams = new Hashtable();

		for (int i = 0; i < trackChunks.size(); i++)
		{
			Vector events = ((CompactMediaFileTrackChunk) trackChunks.get(i)).getEvents();
			Part[] parts = new Part[CHANNELS_PER_TRACK];
			int[] banks = new int[CHANNELS_PER_TRACK];
			int[] programs = new int[CHANNELS_PER_TRACK];

			for (int c = 0; c < CHANNELS_PER_TRACK; c++)
			{
				parts[c] = new Part();
				banks[c] = -1;
				programs[c] = -1;
			}

			for (int j = 0; j < events.size(); j++)
			{
				Event event = (Event) events.get(j);
				int time = getScoreTicks(event.getTime(), tempoEvents, scorePpqn, scoreTempo);

				if (event instanceof NoteEvent)
				{
					NoteEvent noteEvent = (NoteEvent) event;
					int end = getScoreTicks(event.getTime() + noteEvent.getGateTime(), tempoEvents, scorePpqn, scoreTempo);

					parts[noteEvent.getChannel()].append(new TimeNote(time, noteEvent.getKeyNumber(), end - time, noteEvent.getVelocity(), 64));
				}
				else if (event instanceof ProgramChangeEvent)
				{
					ProgramChangeEvent programChange = (ProgramChangeEvent) event;

					if (programs[programChange.getChannel()] == -1)
						programs[programChange.getChannel()] = programChange.getProgramChangeValue();
				}
				else if (event instanceof BankChangeEvent)
				{
					BankChangeEvent bankChange = (BankChangeEvent) event;

					if (banks[bankChange.getChannel()] == -1)
						banks[bankChange.getChannel()] = bankChange.getBankChangeValue();
				}
				else if (event instanceof WaveExtensibleInfoEvent)
				{
					addWavePacket((WaveExtensibleInfoEvent) event, time, pcmScore, waveStreams);
				}
				else if (event instanceof ADPCMHeaderEvent)
				{
					addADPCMWave((ADPCMHeaderEvent) event, time, pcmScore);
				}
			}

			for (int c = 0; c < CHANNELS_PER_TRACK; c++)
			{
				if (parts[c].getNotes().isEmpty())
					continue;

				int channel = i * CHANNELS_PER_TRACK + c;
				if (channel >= PERCUSSION_CHANNEL)
					channel++;

				if (banks[c] == PERCUSSION_BANK)
				{
					parts[c].setChannel(PERCUSSION_CHANNEL);
					parts[c].setInstrument(0);
				}
				else
				{
					int program = programs[c] == -1 ? 0 : programs[c];
					if (banks[c] >= 2 && banks[c] <= 3)
						program += (banks[c] - 2) * 64;

					parts[c].setChannel(channel);
					parts[c].setInstrument(program);
				}

				if (parts[c].getChannel() > 15)
					score.absorb(parts[c]);
				else
					score.append(parts[c]);
			}
		}

		// Wave lengths are known once every packet is read
		for (int i = 0; i < pcmScore.getSampleData().size(); i++)
		{
			Object sampleData = pcmScore.getSampleData().get(i);

			if (sampleData instanceof WaveStream)
				pcmScore.getSampleData().set(i, ((WaveStream) sampleData).getWave());
		}

		for (int i = 0; i < pcmScore.getSampleHeaders().size(); i++)
		{
			SampleHeader sampleHeader = (SampleHeader) pcmScore.getSampleHeaders().get(i);
			Wave wave = (Wave) pcmScore.getSampleData().get(sampleHeader.getDataId());
			long microseconds = 1000000L * wave.getChannel(0).getSamples().length / wave.getSamplingRate();

			sampleHeader.setGateTime(RingtoneUtils.getTicksFromMicroseconds((int) microseconds, scoreTempo, scorePpqn));
		}

		ringtone.setPcmScore(processPCMScore(pcmScore));

		return ringtone;
	}

	/**
	 * Converts a time of the file into score ticks, following the tempo events of the file.
	 */
	private int getScoreTicks(int fileTicks, Vector tempoEvents, int scorePpqn, int scoreTempo)
	{
		double microseconds = 0;
		int lastTime = 0;
		double timebase = scorePpqn;
		double tempoMicroseconds = scoreTempo;

		for (int i = 0; i < tempoEvents.size(); i++)
		{
			TimebaseTempoEvent event = (TimebaseTempoEvent) tempoEvents.get(i);
			if (event.getTime() >= fileTicks)
				break;

			microseconds += (event.getTime() - lastTime) * tempoMicroseconds / timebase;
			lastTime = event.getTime();

			if (getTimebase(event.getTimebaseCode()) > 0)
				timebase = getTimebase(event.getTimebaseCode());

			if (event.getTempo() > 0)
				tempoMicroseconds = 60000000.0 / event.getTempo();
		}
		microseconds += (fileTicks - lastTime) * tempoMicroseconds / timebase;

		return (int) Math.round(microseconds * scorePpqn / scoreTempo);
	}

	/**
	 * Adds a wave packet to the PCM score: a packet with the previous flag continues the wave of its
	 * channel, a wave in wave mode 2 plays the wave of its channel again, any other packet starts a
	 * new wave.
	 */
	private void addWavePacket(WaveExtensibleInfoEvent event, int time, PCMScore pcmScore, Hashtable waveStreams)
	{
		Integer key = Integer.valueOf(event.getChannel() * 256 + event.getChannelID());
		Integer dataId = (Integer) waveStreams.get(key);

		if (event.getWaveMode() == 2)
		{
			if (dataId != null)
				pcmScore.addSampleHeader(new SampleHeader(time, 0, dataId.intValue()));
			return;
		}

		int[] samples = decodeWavePacket(event);

		if (event.getPreviousFlag() == 1 && dataId != null)
		{
			((WaveStream) pcmScore.getSampleData().get(dataId.intValue())).add(samples);
			return;
		}

		WaveStream waveStream = new WaveStream(event.getSamplingRate());
		waveStream.add(samples);
		pcmScore.getSampleData().add(waveStream);

		dataId = Integer.valueOf(pcmScore.getSampleData().size() - 1);
		waveStreams.put(key, dataId);
		pcmScore.addSampleHeader(new SampleHeader(time, 0, dataId.intValue()));
	}

	/**
	 * @return Samples of the packet; silence of the packet's length if they cannot be decoded
	 */
	private int[] decodeWavePacket(WaveExtensibleInfoEvent event)
	{
		int[] samples = new int[event.getSamplesCount()];

		if (event.getCodec() == WaveExtensibleInfoEvent.CODEC_QCELP)
		{
			try
			{
				Ringtone decoded = new QCPParser().parse(event.getData());
				int[] decodedSamples = RingtoneUtils.getPCMRingtone(decoded).getWave().changeBitsPerSample(16).changeChannels(1).getChannel(0)
						.getSamples();
				System.arraycopy(decodedSamples, 0, samples, 0, Math.min(samples.length, decodedSamples.length));
			}
			catch (RuntimeException exception)
			{
				System.err.println("QCELP wave packet not decoded: " + exception.getMessage());
			}

			return samples;
		}

		if (event.getBlockSize() <= 4)
			return samples;

		try
		{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(event.getData()));
			int position = 0;

			while (position < samples.length && input.available() >= event.getBlockSize())
			{
				IMABlock imaBlock = new IMABlock();
				imaBlock.read(input, event.getBlockSize());
				int[] decoded = imaBlock.decode();
				int count = Math.min(decoded.length, samples.length - position);

				System.arraycopy(decoded, 0, samples, position, count);
				position += count;
			}
			input.close();
		}
		catch (IOException ioException)
		{
			throw new RingtoneParseException("Error reading IMA ADPCM blocks");
		}

		return samples;
	}

	/**
	 * Adds the Yamaha ADPCM wave of an MFi ADPCM event (sampling rate index 0: 4000 Hz, 1: 8000 Hz)
	 * to the PCM score.
	 */
	private void addADPCMWave(ADPCMHeaderEvent event, int time, PCMScore pcmScore)
	{
		int samplingRate = event.getSamplingRate() == 0 ? 4000 : 8000;
		int[] samples = new YamahaADPCMCodec().decode(event.getAdpcmData());

		int dataId = pcmScore.addSampleData(new Wave(new WaveChannel(samplingRate, 16, samples)));
		pcmScore.addSampleHeader(new SampleHeader(time, 0, dataId));
	}

	/**
	 * Samples of a wave gathered packet by packet
	 */
	private static class WaveStream
	{
		private int samplingRate;
		private Vector packets = new Vector();
		private int length;

		public WaveStream(int samplingRate)
		{
			this.samplingRate = samplingRate;
		}

		public void add(int[] samples)
		{
			packets.add(samples);
			length += samples.length;
		}

		public Wave getWave()
		{
			int[] samples = new int[length];
			int position = 0;

			for (int i = 0; i < packets.size(); i++)
			{
				int[] packet = (int[]) packets.get(i);
				System.arraycopy(packet, 0, samples, position, packet.length);
				position += packet.length;
			}

			return new Wave(new WaveChannel(samplingRate, 16, samples));
		}
	}
}
