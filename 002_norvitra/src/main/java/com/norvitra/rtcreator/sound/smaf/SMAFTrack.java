/*
 * Reads and writes one SMAF score track chunk, made of the three bytes "MTR", a track number byte,
 * a size field and a body holding seek-phrase, setup, sequence and stream-PCM sub-chunks. The
 * format type picks the event factory for the setup and sequence parts: 0 is handy phone and 2 is
 * mobile standard. parse fills the header fields and then repeats the sub-chunk parsers until none
 * consumes bytes, and convert writes the same layout back with a computed size. convertToParts
 * turns the sequence events into Parts with absolute times and adds vibration notes, and for
 * mobile tracks it also adds stream PCM samples to a PCMScore. createHandyPhone and createMobile
 * go the other way, merging per-channel input into one stream of delta-timed events.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.SampleHeader;
import com.norvitra.rtcreator.SpecialTimeNote;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.VibraPart;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.math.MathOperations;
import com.norvitra.rtcreator.sound.smaf.events.BankSelectEvent;
import com.norvitra.rtcreator.sound.smaf.events.ExpressionEvent;
import com.norvitra.rtcreator.sound.smaf.events.HandyEventFactory;
import com.norvitra.rtcreator.sound.smaf.events.HandyNoteEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileControlChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileEosEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileEventFactory;
import com.norvitra.rtcreator.sound.smaf.events.MobileNoteEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobilePitchBendEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileProgramChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileSysExEvent;
import com.norvitra.rtcreator.sound.smaf.events.ModulationEvent;
import com.norvitra.rtcreator.sound.smaf.events.NOPEvent;
import com.norvitra.rtcreator.sound.smaf.events.OctaveShiftEvent;
import com.norvitra.rtcreator.sound.smaf.events.PanEvent;
import com.norvitra.rtcreator.sound.smaf.events.PitchBendEvent;
import com.norvitra.rtcreator.sound.smaf.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;
import com.norvitra.rtcreator.sound.smaf.events.SysExEvent;
import com.norvitra.rtcreator.sound.smaf.events.VolumeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SMAFTrack implements SMAFChunk
{
	/**
	 * Written as the fourth byte of the chunk id, after "MTR".
	 */
	byte trackNumber;
	byte formatType = 0;
	byte sequenceType;
	byte timeBaseD, timeBaseG;
	/**
	 * Holds four channels at four bits each. getHandyVibraChannelNumber treats bit 0x4 of each
	 * nibble as the vibration flag.
	 */
	short channelStatusHandy;
	/**
	 * One status byte per channel, 16 in all. Bit 0x20 is read as the vibration flag, and the
	 * bytes are written unchanged for format types 1 and 2.
	 */
	byte[] channelStatusMobile = new byte[16];
	
	/**
	 * Its start is handed to the sequence parser, and convert sets its length from the serialized
	 * sequence data.
	 */
	SMAFSeekPhraseInfo seekPhraseInfo = new SMAFScoreSeekPhraseInfo();
	
	SMAFSetupData setupData = new SMAFScoreSetupData();
	SMAFSequenceData sequenceData = new SMAFScoreSequenceData();
	SMAFStreamPcmData streamPcm = new SMAFStreamPcmData();
	
	public SMAFTrack() {}
	/**
	 * Any format type other than 0 or 2 keeps the default setup and sequence objects, which are
	 * built without a factory.
	 */
	public SMAFTrack(byte f)
	{
		formatType = f;
		
		switch (formatType)
		{
			case 0: // handy phone
				setupData = new SMAFScoreSetupData(new HandyEventFactory());
				sequenceData = new SMAFScoreSequenceData(new HandyEventFactory());
				break;
			case 2: // mobile standard
				setupData = new SMAFScoreSetupData(new MobileEventFactory());
				sequenceData = new SMAFScoreSequenceData(new MobileEventFactory());
		}
	}
	
	/**
	 * Always four bytes long: the three id bytes followed by the track number.
	 */
	public byte[] getChunkId()
	{
		return NumericUtils.glueArrays(getChunkIdBase(), new byte[]{trackNumber});
	}
	
	public static byte[] getChunkIdBase()
	{
		return "MTR".getBytes();
	}
	
	/**
	 * source at scanStart must begin with "MTR", or a RingtoneParseException is thrown. Header
	 * fields are read from a stream over the chunk, but the sub-chunks are parsed straight from
	 * source at absolute positions, so filePos must be advanced for every byte the stream reads.
	 */
	public int parse(byte[] source, int scanStart) throws RingtoneParseException 
	{
		byte[] chunk;
		byte[] chunkId;
		
		chunk = NumericUtils.partOfArray(source, scanStart);
		chunkId = getChunkIdBase();
		if (!NumericUtils.arraysMatch(chunk, chunkId)) throw new RingtoneParseException("Invalid Track Chunk header provided");
		setTrackNumber(chunk[3]);
		
		// Skips the three id bytes, the track number and the 4-byte size, which leaves filePos on
		// the format type byte in source coordinates.
		scanStart += chunkId.length + 1;
		scanStart += 4; // size
		
		// The stream begins at the chunk's offset 4, so its first readInt is the size field.
		byte[] contents = NumericUtils.partOfArray(chunk, 4);
		DataInputStream s = new DataInputStream(new ByteArrayInputStream(contents));
		try
		{
			int chunkSize = s.readInt();
			int filePos = scanStart;
			setFormatType(s.readByte()); filePos++;
			setSequenceType(s.readByte()); filePos++;
			setTimeBaseD(s.readByte()); filePos++;
			setTimeBaseG(s.readByte()); filePos++;
			
			if (getFormatType() == 0)
			{
				 channelStatusHandy = s.readShort(); filePos += 2;
				 setupData = new SMAFScoreSetupData(new HandyEventFactory());
				 sequenceData = new SMAFScoreSequenceData(new HandyEventFactory());
			}
			else if (getFormatType() == 2)
			{
				s.read(channelStatusMobile); filePos += channelStatusMobile.length; 
				setupData = new SMAFScoreSetupData(new MobileEventFactory());
				sequenceData = new SMAFScoreSequenceData(new MobileEventFactory());
			}
			
			// On each pass the four sub-chunk parsers run in a fixed order, and each returns how
			// many bytes it took. Seek-phrase info is parsed before the sequence data because the
			// sequence parser needs its start offset.
			while (true)
			{
				int lastFilePos = filePos;
				
				filePos += seekPhraseInfo.parse(source, filePos);
				filePos += setupData.parse(source, filePos);
				filePos += sequenceData.parse(source, filePos, seekPhraseInfo.getStart());
				filePos += streamPcm.parse(source, filePos);
				
				if (filePos <= lastFilePos) break; // stop once no sub-chunk advanced the position
			}

			// For example, a size field of 90 returns 98 bytes consumed: 4 for the id and 4 for
			// the size field on top of the body.
			return chunkSize + 8; // counting a track header that wasn't included here
		}
		catch (IOException e)
		{
			throw new RingtoneParseException("Error reading Track Chunk " + getTrackNumber());
		}
	}
	
	/**
	 * The sub-chunks are serialized before anything else, because their lengths feed the size
	 * field. The sequence data must be converted before the seek phrase, since the seek phrase
	 * length is derived from it.
	 */
	public byte[] convert() throws RingtoneConvertException
	{
		byte[] setupData = this.setupData.convert();
		byte[] sequenceData = this.sequenceData.convert();
		
		seekPhraseInfo.setLength(sequenceData.length - 12);
		byte[] seekPhrase = this.seekPhraseInfo.convert();
		byte[] streamPcm = this.streamPcm.convert();
		
		// This check comes after all sub-chunks have been converted, so their conversion work and
		// any exceptions still happen even when the result is empty.
		if (sequenceData.length == 0) return new byte[0]; // empty score tracks are dropped
		
		int sizeBody = 4; // format type (B), sequence type (B), timeBaseD (B), timeBaseG (B)
		// The size leaves out the 8 bytes of id and size field, which matches parse adding 8. For
		// example, format 2 with a 20-byte setup, a 50-byte sequence and no seek phrase or PCM
		// gives 4 + 16 + 20 + 50 = 90, written as 98 bytes.
		int sizeChannelStatus = (getFormatType() == 0 ? 2 : 16);
		
		int sizeTotal = sizeBody 
							+ sizeChannelStatus 
							+ seekPhrase.length 
							+ setupData.length
							+ sequenceData.length
							+ streamPcm.length;
		
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(s);
		
		try
		{
			ds.write(getChunkId());
			ds.writeInt(sizeTotal);
			ds.writeByte(getFormatType());
			ds.writeByte(getSequenceType());
			ds.writeByte(getTimeBaseD());
			ds.writeByte(getTimeBaseG());
			
			switch (getFormatType())
			{
				case 0:
					ds.writeShort(channelStatusHandy);
					break;
				case 1:
					ds.write(channelStatusMobile);
					break;
				case 2:
					ds.write(channelStatusMobile);
					break;
			}
			
			ds.write(seekPhrase);
			ds.write(setupData);
			ds.write(sequenceData);
			ds.write(streamPcm);
		}
		catch (IOException e)
		{
			throw new RingtoneConvertException("Error writing Score Track Chunk");
		}

		return s.toByteArray();
	}
	
	public byte getTrackNumber() {
		return trackNumber;
	}
	public void setTrackNumber(byte trackNumber) {
		this.trackNumber = trackNumber;
	}
	public byte getFormatType() {
		return formatType;
	}
	public void setFormatType(byte formatType) {
		this.formatType = formatType;
	}
	public byte getSequenceType() {
		return sequenceType;
	}
	public void setSequenceType(byte sequenceType) {
		this.sequenceType = sequenceType;
	}
	public byte getTimeBaseD() {
		return timeBaseD;
	}
	public void setTimeBaseD(byte timeBaseD) {
		this.timeBaseD = timeBaseD;
	}
	public byte getTimeBaseG() {
		return timeBaseG;
	}
	public void setTimeBaseG(byte timeBaseG) {
		this.timeBaseG = timeBaseG;
	}
	/**
	 * The stored time base is a code, and SMAFConstants converts between it and milliseconds in
	 * both directions.
	 */
	public byte getTimeBaseDInMSec() {
		return SMAFConstants.timeBaseToMSec(getTimeBaseD());
	}
	public void setTimeBaseDInMSec(byte timeBaseDInMSec) {
		this.setTimeBaseD(SMAFConstants.mSecToTimeBase(timeBaseDInMSec));
	}
	public byte getTimeBaseGInMSec() {
		return SMAFConstants.timeBaseToMSec(getTimeBaseG());
	}
	public void setTimeBaseGInMSec(byte timeBaseGInMSec) {
		this.setTimeBaseG(SMAFConstants.mSecToTimeBase(timeBaseGInMSec));
	}
	
	public String toString()
	{
		return ("SMAFTrack:\n" +
				"Track number " + trackNumber + "\n" +
				"Format type " + formatType + "\n" +
				"Sequence type " + sequenceType + "\n" +
				"Time base D " + timeBaseD + "\n" +
				"Time base G " + timeBaseG + "\n" +
				"Channel status " + channelStatusHandy + "\n" +
				seekPhraseInfo + "\n" +
				setupData + "\n" +
				sequenceData + "\n");
	}	
	
	/**
	 * Format types other than 0 and 2 throw UnsupportedOperationException.
	 */
	public Part[] convertToParts(int channelOffset, int division, int songTimebase, PCMScore score, VibraPart vibraPart)
	{
		switch (getFormatType())
		{
			case 0:
				return convertHandyPhoneToParts(channelOffset, division, songTimebase, vibraPart);
			case 2:
				return convertMobileNormalToParts(channelOffset, division, songTimebase, score, vibraPart);
			default:
				throw new UnsupportedOperationException("Unsupported SMAF format");
		}
	}
	
	/**
	 * Skips MIDI channel 9, the General MIDI percussion channel. Channels 0 to 8 are unchanged and
	 * higher ones move up by one, so 9 becomes 10 and 12 becomes 13.
	 */
	private int getEventChannel(int channel)
	{
		if (channel < 9) return channel;
		else return channel + 1;
	}
	
	/**
	 * Always returns four Parts, indexed by handy channel 0 to 3, including Parts that received no
	 * events.
	 */
	private Part[] convertHandyPhoneToParts(int channelOffset, int division, int songTimebase, VibraPart vibraPart)
	{
		Part result[] = new Part[4];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new Part();
		}

		int vibraChannel = getHandyVibraChannelNumber();
		// Earlier vibration notes are cleared only when this track has a vibration channel;
		// otherwise vibraPart is left as it was.
		if (vibraChannel != -1) vibraPart.getNotes().clear();
		
		byte timeBaseD = this.getTimeBaseDInMSec();
		byte timeBaseG = this.getTimeBaseGInMSec();
		
		// This turns SMAF ticks into song time. For example, timeBaseD 20, songTimebase 1 and
		// division 1000 give a factor of 20, so a delta of 3 moves currentTime forward by 60.
		double timeBaseDFactor = ((double)timeBaseD * songTimebase * 1000)/division;
		double timeBaseGFactor = ((double)timeBaseG * songTimebase * 1000)/division;
		
		// These values are used directly as note volumes until a VolumeEvent replaces them.
		int[] channelVolume = new int[]{64, 64, 64, 64};
		// initial channel volumes
		
		int[] octaveBase = new int[]{36, 36, 36, 36};
		// base note per channel before any octave shift
		
		double currentTime = 0;
		double vibraTrackPlaying = 0;
		
		for (Iterator it = sequenceData.getEvents().iterator(); it.hasNext();)
		{
			SMAFEvent event = (SMAFEvent)it.next();
			// Each event's duration is the delta before it, so the time is advanced before the
			// event is handled.
			currentTime += timeBaseDFactor * event.getDuration();
			if (event instanceof ProgramChangeEvent)
			{
				ProgramChangeEvent pc = (ProgramChangeEvent)event;
				// Once a bank select has moved the Part to drum channel 9, a program change only
				// resets the instrument to 0 and emits nothing. Otherwise the first program
				// becomes the Part's instrument, but every program change is still emitted as a
				// timed event.
				if (result[pc.getChannel()].getChannel() == 9)
				{
					result[pc.getChannel()].setInstrument(0);
				}
				else
				{
					result[pc.getChannel()].setChannel(getEventChannel(channelOffset + pc.getChannel()));
					if (result[pc.getChannel()].getInstrument() == -1)
					{
						result[pc.getChannel()].setInstrument(pc.getProgram());
					}
					com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent midiPC = new com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent((short)getEventChannel(channelOffset + pc.getChannel()), (short)pc.getProgram());
					result[pc.getChannel()].append(new TimeEvent((int)currentTime, midiPC));					
					
				}
			}
			else if (event instanceof HandyNoteEvent)
			{
				HandyNoteEvent ne = (HandyNoteEvent)event;
				int volume = channelVolume[ne.getChannel()];
				// For example, a base of 36 with scale 2 and note 4 gives 36 + 24 + 4 = 64.
				int note = octaveBase[ne.getChannel()] + ne.getScale()*12 + ne.getNote();
				int duration = (int)(timeBaseGFactor * ne.getGateTime());
				TimeNote tn;
				
				tn = new TimeNote((int)currentTime, note, duration, volume, 64);
				result[ne.getChannel()].append(tn);
				
				// A new vibration on/off pair starts only after the previous one has ended, so
				// overlapping notes are skipped. A note at 100 lasting 50 yields on at 100 and off
				// at 150; a note at 120 adds nothing, and one at 150 starts a new pair.
				if (ne.getChannel() == vibraChannel)
				{
					if (vibraTrackPlaying <= currentTime)
					{
						vibraPart.append(new SpecialTimeNote(RingtoneConstants.NOTE_VIBE_ON, (int)currentTime));
						vibraPart.append(new SpecialTimeNote(RingtoneConstants.NOTE_VIBE_OFF, (int)currentTime + duration));
						vibraTrackPlaying = currentTime + duration;
					}
				}
			}
			else if (event instanceof VolumeEvent)
			{
				VolumeEvent ve = (VolumeEvent)event;
				// The new volume only affects notes that come after it; no controller event is
				// emitted.
				channelVolume[ve.getChannel()] = ve.getVolume();
			}
			else if (event instanceof BankSelectEvent)
			{
				BankSelectEvent be = (BankSelectEvent)event;
				// Once a Part is set to channel 9 it stays there for the rest of the conversion,
				// because later program changes test for 9 before touching the channel.
				if ((be.getBankNumber() & 0xF0) != 0) // drum bank enable
				{
					result[be.getChannel()].setChannel(9); // go for drums
				}
			}
			else if (event instanceof OctaveShiftEvent)
			{
				OctaveShiftEvent oe = (OctaveShiftEvent)event;
				// The shift is applied to 36 and does not add to earlier shifts. For example, a
				// shift of 2 gives a base of 60.
				octaveBase[oe.getChannel()] = 36 + oe.getShift() * 12;
			}
			else if (event instanceof PitchBendEvent)
			{
				PitchBendVoiceEvent pitchBend = new PitchBendVoiceEvent();
				pitchBend.setChannel((short)getEventChannel(channelOffset + ((PitchBendEvent)event).getChannel()));
				double bend = ((PitchBendEvent)event).getPitch();
				// Maps the 0 to 127 range onto 0 to 16383. For example, 64 gives 16383 * 64 / 127
				// = 8256, and 127 gives 16383.
				bend = 16383*bend/127;
				bend = Math.floor(bend);
				pitchBend.setValue((short)bend);
				if (result[((PitchBendEvent)event).getChannel()].getChannel() == 9)
				{
					pitchBend.setChannel((short)9);
				}
				result[((PitchBendEvent)event).getChannel()].append(new TimeEvent((int)currentTime, pitchBend));
			}
			else if (event instanceof ModulationEvent)
			{
				// Uses MIDI controller 1 (modulation) here, and 10 (pan) and 11 (expression) in
				// the branches below. Drum Parts are sent to channel 9 instead of the offset
				// channel.
				ControllerChangeVoiceEvent modulation = new ControllerChangeVoiceEvent((short)getEventChannel(channelOffset + ((ModulationEvent)event).getChannel()), (short)1, (short)((ModulationEvent)event).getModulation());
				if (result[((ModulationEvent)event).getChannel()].getChannel() == 9)
				{
					modulation.setChannel((short)9);
				}
				result[((ModulationEvent)event).getChannel()].append(new TimeEvent((int)currentTime, modulation));
			}
			else if (event instanceof PanEvent)
			{
				ControllerChangeVoiceEvent panning = new ControllerChangeVoiceEvent((short)getEventChannel(channelOffset + ((PanEvent)event).getChannel()), (short)10, (short)((PanEvent)event).getPosition());
				if (result[((PanEvent)event).getChannel()].getChannel() == 9)
				{
					panning.setChannel((short)9);
				}
				result[((PanEvent)event).getChannel()].append(new TimeEvent((int)currentTime, panning));
			}
			else if (event instanceof ExpressionEvent)
			{
				ControllerChangeVoiceEvent expression = new ControllerChangeVoiceEvent((short)getEventChannel(channelOffset + ((ExpressionEvent)event).getChannel()), (short)11, (short)((ExpressionEvent)event).getData());
				if (result[((ExpressionEvent)event).getChannel()].getChannel() == 9)
				{
					expression.setChannel((short)9);
				}
				result[((ExpressionEvent)event).getChannel()].append(new TimeEvent((int)currentTime, expression));
			}
		}
		
		return result;
	}
	
	/**
	 * Checks the nibbles from lowest to highest; nibble i stands for channel 3 - i, so the lowest
	 * nibble is channel 3 and the first match wins. For 0xA333 no nibble has bit 0x4 set, so the
	 * result is -1.
	 */
	private int getHandyVibraChannelNumber()
	{
		int vibraChannel = -1; short channelStats = channelStatusHandy;
		for (int i = 0; i < 4 && vibraChannel == -1; i++)
		{
			if ((channelStats & (0x4 << (4*i))) != 0) // vibra is enabled
			{
				vibraChannel = 3-i;
			}
		}
		return vibraChannel;
	}
	
	/**
	 * Builds one Part per mobile channel, then keeps only the Parts that have notes. Notes on
	 * channels marked as stream PCM are turned into samples in score instead.
	 */
	private Part[] convertMobileNormalToParts(int channelOffset, int division, int songTimebase, PCMScore score, VibraPart vibraPart)
	{
		Part[] result = new Part[16];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new Part();
		}
		
		int[] channelVolume = new int[16];
		Arrays.fill(channelVolume, 100); // default channel volume
		byte volumeModifier = 100;
		
		int vibraChannel = getMobileVibraChannelNumber();
		if (vibraChannel != -1) vibraPart.getNotes().clear();
		
		boolean[] ignoredChannels = new boolean[result.length];
		Arrays.fill(ignoredChannels, false);
		
		byte timeBaseD = this.getTimeBaseDInMSec();
		byte timeBaseG = this.getTimeBaseGInMSec();
		
		double timeBaseDFactor = ((double)timeBaseD * songTimebase * 1000)/division;
		double timeBaseGFactor = ((double)timeBaseG * songTimebase * 1000)/division;
		
		int duration;
		double currentTime = 0;
		double vibraTrackPlaying = 0;
		
		for (Iterator it = sequenceData.getEvents().iterator(); it.hasNext();)
		{
			SMAFEvent event = (SMAFEvent)it.next();
			currentTime += timeBaseDFactor * event.getDuration();
			if (event instanceof MobileProgramChangeEvent)
			{
				MobileProgramChangeEvent pc = (MobileProgramChangeEvent)event;
				// Only a channel's first program change is kept and emitted; later ones on the
				// same channel are dropped.
				if (result[pc.getChannel()].getInstrument() == -1) // setting only 1st program
				{
					result[pc.getChannel()].setInstrument(pc.getProgram());
					com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent mpc = new com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent((short)pc.getChannel(), (short)pc.getProgram());
					result[pc.getChannel()].append(new TimeEvent((int)currentTime, mpc));
				}
			}
			else if (event instanceof MobileNoteEvent)
			{
				MobileNoteEvent note = (MobileNoteEvent)event;
				duration = (int)(timeBaseGFactor * note.getGateTime());
				int velocity = note.getVelocity();

				// Velocity is scaled by the channel volume and the modifier, each taken out of
				// 127, and then capped at 127. For example, 100 * 100 * 100 / 127 / 127 = 62, and
				// with both factors at 127 the velocity stays the same.
				velocity = (velocity * channelVolume[note.getChannel()]);
				velocity = velocity * volumeModifier / 127 / 127;
				if (velocity > 127) velocity = 127;
				
				TimeNote tn = new TimeNote((int)currentTime, note.getPitch(), duration, velocity, 64); 
				result[note.getChannel()].append(tn);
				
				if (note.getChannel() == vibraChannel)
				{
					if (vibraTrackPlaying <= currentTime)
					{
						vibraPart.append(new SpecialTimeNote(RingtoneConstants.NOTE_VIBE_ON, (int)currentTime));
						vibraPart.append(new SpecialTimeNote(RingtoneConstants.NOTE_VIBE_OFF, (int)(currentTime + duration)));
						vibraTrackPlaying = currentTime + duration;
					}
				}
			}
			else if (event instanceof MobileControlChangeEvent)
			{
				MobileControlChangeEvent ccevent = (MobileControlChangeEvent)event;
				
				// This is the marker that createMobile writes for its stream channel. Because the
				// number is not 7, the event still falls through and is appended as an ordinary
				// controller event.
				if (ccevent.getNumber() == 0 && ccevent.getValue() == 125 && ccevent.getChannel() != 9)
				{
					// bank 125 on a non-drum channel marks a stream PCM channel
					ignoredChannels[ccevent.getChannel()] = true;
				}
				
				// Controller 7 is taken in as the note velocity factor and is not emitted.
				if (ccevent.getNumber() == 7) channelVolume[ccevent.getChannel()] = ccevent.getValue();
				else
				{
					result[((MobileControlChangeEvent)event).getChannel()].append(new TimeEvent((int)currentTime, new ControllerChangeVoiceEvent((short)((MobileControlChangeEvent)event).getChannel(), (short)((MobileControlChangeEvent)event).getNumber(), (short)((MobileControlChangeEvent)event).getValue())));
				}
			}
			else if (event instanceof MobileSysExEvent)
			{
				byte[] data = ((MobileSysExEvent)event).getData();
				
				// Only a sysex with first byte 67, more than five bytes and a zero fifth byte
				// changes the modifier. It applies to every later note on all channels.
				if (data[0] == 67 && data.length > 5 && data[4] == 0)
				{
					volumeModifier = data[5]; // sets a volume modifier
				}
			}
			else if (event instanceof MobilePitchBendEvent)
			{
				result[((MobilePitchBendEvent)event).getChannel()].append(new TimeEvent((int)currentTime, new PitchBendVoiceEvent((short)((MobilePitchBendEvent)event).getChannel(), (short)((MobilePitchBendEvent)event).getLsb(), (short)((MobilePitchBendEvent)event).getMsb())));
			}
		}
		
		Vector partsVector = new Vector();
		
		// Parts that have controller events but no notes are dropped. A marked channel's notes go
		// to the sample score, even when it has no notes.
		for (int p = 0; p < result.length; p++)
		{
			if (!result[p].getNotes().isEmpty() && !ignoredChannels[p])
			{
				result[p].setChannel(p); 
				// MobileNoteEvents already carry MIDI channel numbers
				
				partsVector.add(result[p]);
			}
			else if (ignoredChannels[p])
			{
				exportStreamPcm(result[p].getNotes(), streamPcm.waveDataChunks, score);
			}
		}
		
		// Copies the kept Parts into an array sized exactly to them, in channel order.
		result = new Part[partsVector.size()];
		for (int p = 0; p < result.length; p++) result[p] = (Part)partsVector.get(p);
		
		return result;
	}
	
	/**
	 * Returns the lowest channel whose status byte has bit 0x20 set, or -1. createMobile zeroes
	 * all the bytes, so tracks it builds report -1.
	 */
	private int getMobileVibraChannelNumber()
	{
		int vibraChannel = -1; 
		for (int i = 0; i < this.channelStatusMobile.length && vibraChannel == -1; i++)
		{
			if ((channelStatusMobile[i] & 0x20) != 0) // vibra is enabled
			{
				vibraChannel = i;
			}
		}
		return vibraChannel;
	}
	
	/**
	 * Each note's pitch plus one selects the stream wave with that track number. Each wave is
	 * decoded once and cached in sampleIDs, and every note then adds a SampleHeader with its own
	 * time and duration.
	 */
	private void exportStreamPcm(Vector source, Collection smafWaves, PCMScore score)
	{
		if (smafWaves.isEmpty()) return;
		
		// data copy + sample ID tags for 'no samples'
		byte[][] streamData = new byte[smafWaves.size()][]; 
		// Indexed by pitch plus one, so pitches 0 to 127 use slots 1 to 128. A value of -1 means
		// the wave has not been decoded yet.
		int[] sampleIDs = new int[256]; Arrays.fill(sampleIDs, -1);
		int w1 = 0;
		for (Iterator i = smafWaves.iterator(); i.hasNext();)
		{
			SMAFStreamWaveData w = (SMAFStreamWaveData)i.next();
			streamData[w1++] = w.getData();
		}
		
		for (int n = 0; n < source.size(); n++)
		{
			int samplingRate = 0;
			int width = 0;
			int bitDepth = 0;
			int mode = 0; // 0: PCM, 1: ADPCM
			int channelCount = 0;
			
			TimeNote note = (TimeNote)source.get(n);
			int smafTrackNum = note.getNote()+1;
			int w = 0;
			
			for (Iterator i = smafWaves.iterator(); i.hasNext();)
			{
				SMAFStreamWaveData cw = (SMAFStreamWaveData)i.next();
				if (cw.getTrackNumber() == smafTrackNum)
				{
					samplingRate = cw.getWaveFrequency();
					mode = cw.getWaveFormat();
					// For example, a base bit value of 1 gives 8 bits, and 3 gives 16.
					bitDepth = (cw.getWaveBaseBit()+1)*4;
					channelCount = cw.getWaveChannel() + 1;
					break;
				}
				w++;
			}
			
			// If no wave matched, w has reached the collection size and the note is skipped. Modes
			// other than 0 and 1 are skipped too.
			if (w < smafWaves.size() && (mode == 0
										|| mode == 1))
			{
				if (sampleIDs[note.getNote()+1] == -1) // hasn't been parsed before
				{
					int[] samples = null;
					
					switch (mode)
					{
						case 1:
							samples = MathOperations.getPCMFromADPCM(streamData[w], 32);
							width = 16; // 16-bit from decoder comes out
							break;
						case 0:
						{
							width = bitDepth;
							// The sample count is the number of bytes times 8 divided by the bit
							// depth. For example, 1000 bytes at 16 bits give 500 samples, each
							// read as a signed 2-byte value at offset k * 2.
							samples = new int[streamData[w].length*8/bitDepth];
							for (int k = 0; k < samples.length; k++)
							{
								samples[k] = NumericUtils.readSigned(streamData[w], k*bitDepth/8, bitDepth/8);
							}
						}
						break;
						default:
						{
							samples = new int[0];
						}
					}
					
					// Every stream becomes a single-channel Wave at the wave's sampling rate and
					// the width set above.
					Wave wave = new Wave(new WaveChannel(samplingRate, width, samples));
					int sampleID = score.addSampleData(wave);
					sampleIDs[note.getNote()+1] = sampleID;
				}
				
				int sampleID = sampleIDs[note.getNote()+1];
				SampleHeader header = new SampleHeader(note.getTime(), note.getDuration(), sampleID);
				score.addSampleHeader(header);
			}
		}
	}
	
	/**
	 * events holds one ArrayList per handy channel, and each event's duration is its delta within
	 * its own list. The lists are merged by absolute time, and each event is changed in place to
	 * take the delta from the previous merged event and the channel of its list index.
	 */
	public static SMAFTrack createHandyPhone(ArrayList events, byte timeBaseDInMillisec, byte timeBaseGInMillisec)
	{
		SMAFTrack t = new SMAFTrack((byte)0);
		// With this status no nibble has bit 0x4 set, so convertToParts finds no vibration
		// channel.
		t.channelStatusHandy = (short)0xA333;
		t.setSequenceType((byte)0);
		t.setTimeBaseDInMSec(timeBaseDInMillisec);
		t.setTimeBaseGInMSec(timeBaseGInMillisec);
		Collection resultEvents = t.sequenceData.getEvents(); // easy access
		
		// merge the per-channel event lists by time
		int currentTime = 0;
		int lastGate = 0;
		int parsed = 0;
		int[] eventIndex = new int[events.size()];
		Arrays.fill(eventIndex, 0);
		int[] channelCurrentTime = new int[events.size()];
		Arrays.fill(channelCurrentTime, 0);
		
		// parsed works as a flag: 0 means some list still has events left.
		while (parsed == 0)
		{
			parsed = 1; // assuming parse has finished unless proven otherwise
			int channelMakingSoundTime = Integer.MAX_VALUE;
			int channelMakingSound = 0;
			
			for (int i = 0; i < events.size(); i++)
			{
				if (eventIndex[i] < ((ArrayList)events.get(i)).size())
				{
					parsed = 0; // track count > 0, so not parsed
					int eventTime = channelCurrentTime[i] + ((SMAFEvent)((ArrayList)events.get(i)).get(eventIndex[i])).getDuration();
					// The strict comparison makes the lowest list index win a tie. For example,
					// lists with deltas [10, 10] and [15] merge as times 10, 15 and 20, with new
					// durations 10, 5 and 5.
					if (channelMakingSoundTime > eventTime)
					{
						channelMakingSoundTime = eventTime;
						channelMakingSound = i;
					}
				}
			}
			
			if (parsed == 0) // tracks still left to parse
			{
				SMAFEvent event = (SMAFEvent)(((ArrayList)events.get(channelMakingSound)).get(eventIndex[channelMakingSound]));
				event.setDuration(channelMakingSoundTime - currentTime); // do a duration step
				event.setChannel(channelMakingSound);
				if (event instanceof HandyNoteEvent)
				{
					lastGate = ((HandyNoteEvent)event).getGateTime();
				}
				resultEvents.add(event);
				
				eventIndex[channelMakingSound]++; channelCurrentTime[channelMakingSound] = channelMakingSoundTime;
				currentTime = channelMakingSoundTime;
			}
		}
		
		// trailing NOP event covering the last gate time
		NOPEvent nop = new NOPEvent();
		// Converts the last gate from G units to D units. For example, a gate of 10 with G at 20
		// ms and D at 10 ms gives 20.
		nop.setDuration(lastGate*timeBaseGInMillisec/timeBaseDInMillisec);
		resultEvents.add(nop);
		return t;
	}
	
	public void addStrangeSysEx()
	{
		byte[] data = {67, 3, 0, 0, 49, 112, 1, 21, -127, 98, 93, -96, 37, -127, -28, 0, -96, -9};
		// The same fixed 18-byte message is added to the setup data on every call.
		setupData.addEvent(new SysExEvent(data));
	}
	
	/**
	 * Each device ID in the set must be an Integer. Its high and low bytes go into template bytes
	 * 3 and 4, byte 2 gets a running count in the set's iteration order, and bytes 5 to 16 are
	 * overwritten by 12 bytes from SMAFConstants, so the final template byte stays. For example,
	 * ID 0x0102 gives a high byte of 1 and a low byte of 2.
	 */
	public void addSysExs(Set devices)
	{
		int count = 0;
		
		for (Iterator i = devices.iterator(); i.hasNext();)
		{
			byte[] data = {67, 3, 0, 0, 49, 112, 1, 21, -127, 98, 93, -96, 37, -127, -28, 0, -96, -9};
			int sysExID = (Integer)i.next();
			
			byte sysExIDLow = (byte)(sysExID & 0xFF);
			byte sysExIDHigh = (byte)((sysExID >> 8) & 0xFF);
			
			data[2] = (byte)count++;
			data[3] = sysExIDHigh;
			data[4] = sysExIDLow;
			
			byte[] content = SMAFConstants.getSysExDataMa2(sysExIDLow, sysExIDHigh);
			System.arraycopy(content, 0, data, 5, 12);
			
			setupData.addEvent(new SysExEvent(data));
		}
	}

	/**
	 * Takes Parts with absolute note and event times, and changes events by appending a stream
	 * Part. A step factor turns those times into SMAF steps. For example, songTimebase 60000, a 10
	 * ms time base and 120 bpm give 60000 / 1200000 = 0.05, so a time of 400 becomes 20 steps.
	 */
	public static SMAFTrack createMobile(Vector events, int bpm, int songTimebase, PCMScore score, byte timeBaseDInMillisec, byte timeBaseGInMillisec, Options po, Vector setupSysEx, Vector sequenceSysEx)
	{
		SMAFTrack t = new SMAFTrack((byte)2);
		t.setupData.setSysExMessages(setupSysEx);
		t.sequenceData.setSysExMessages(sequenceSysEx);
		
		Arrays.fill(t.channelStatusMobile, (byte)0);
		t.setSequenceType((byte)0);
		t.setTimeBaseDInMSec(timeBaseDInMillisec);
		t.setTimeBaseGInMSec(timeBaseGInMillisec);
		
		Collection resultEvents = t.sequenceData.getEvents();
		double stepFactorD = songTimebase / (1000.0 * timeBaseDInMillisec * bpm);
		double stepFactorG = songTimebase / (1000.0 * timeBaseGInMillisec * bpm);
		
		int lastGate = 0;
		int lastEventTime = 0;
		{
			byte[] data = {67, 121, 6, 127, 127, -9};
			t.setupData.addEvent(new MobileSysExEvent(data)); // device reset
		}
		{
			byte[] data = {67, 121, 6, 127, 0, 100, -9};
			resultEvents.add(new MobileSysExEvent(data)); // time reset + 100% original level 
		}
		
		// Every input Part gets its program and a full-volume controller at the start of the
		// sequence, before any merged notes.
		for (int part = 0; part < events.size(); part++)
		{
			Part p = (Part)events.elementAt(part);
			int channel = p.getChannel();
			int firstInstrument = p.getInstrument();
			if (firstInstrument == -1) firstInstrument = 0; // unset instrument defaults to program 0
			
			resultEvents.add(new MobileProgramChangeEvent(channel, firstInstrument));
			resultEvents.add(new MobileControlChangeEvent(channel, 7, 127)); // full channel volume
		}
		
		// add-on for stream data tracks
		Part dummyPart = new Part();
		// The stream channel is the lowest free one. Its controller 0 value of 125 is the marker
		// convertMobileNormalToParts looks for to send that channel's notes into exportStreamPcm.
		// If all 16 channels are used, no stream data is added.
		int vacantChannel = getUnusedChannel(events);
		
		if (vacantChannel != -1)
		{
			dummyPart.setChannel(vacantChannel);
			dummyPart.setInstrument(0);
			
			resultEvents.add(new MobileControlChangeEvent(vacantChannel, 0, 125)); // suggesting that the track contains streams
			resultEvents.add(new MobileControlChangeEvent(vacantChannel, 32, 0));
			resultEvents.add(new MobileProgramChangeEvent(vacantChannel, 0));
			resultEvents.add(new MobileControlChangeEvent(vacantChannel, 7, 120)); // starting volume
			
			// Each sample in score becomes a note on the dummy Part, so the merge below places it
			// in time like any other note.
			dummyPart.setNotes(score.exportAsNotes());
			events.add(dummyPart);
			
			t.streamPcm.importSamples(score, po);
		}
		
		Vector mobileEvents = new Vector();
		int[] eventIndex = new int[events.size()];
		int[] noteIndex = eventIndex.clone();
		Arrays.fill(eventIndex, 0);
		Arrays.fill(noteIndex, 0);

		{
			boolean notesParsed = false;
			boolean controlParsed = false;
			// Each pass finds the earliest pending note and the earliest pending control event
			// across all Parts, with the lowest Part index winning ties. A control event goes
			// first when it is at or before the note. The loop ends when both kinds are used up.
			while (!notesParsed || !controlParsed)
			{
				int noteChannel = 0;
				notesParsed = true;
				int nextNoteEvent = Integer.MAX_VALUE;
				for (int i = 0; i < events.size(); i++)
				{
					if (noteIndex[i] < ((Part)events.elementAt(i)).getNotes().size())
					{
						notesParsed = false;
						int eventTime = ((Part)events.elementAt(i)).getNote(noteIndex[i]).getTime();
						if (nextNoteEvent > eventTime)
						{
							nextNoteEvent = eventTime;
							noteChannel = i; 
						}
					}
				}
				
				int nextControlEvent = Integer.MAX_VALUE; int controlChannel = 0;
				controlParsed = true;
				for (int i = 0; i < events.size(); i++)
				{
					if (eventIndex[i] < ((Part)events.elementAt(i)).getEvents().size())
					{
						controlParsed = false;
						int eventTime = ((Part)events.elementAt(i)).getEvent(eventIndex[i]).getTime();
						if (nextControlEvent > eventTime)
						{
							nextControlEvent = eventTime;
							controlChannel = i; 
						}
					}
				}
				
				if (!controlParsed && nextControlEvent <= nextNoteEvent) 
				{
					// control events at or before the next note go first
					TimeEvent te = ((Part)events.get(controlChannel)).getEvent(eventIndex[controlChannel]);
					// When no SMAF event exists for a control event, it is skipped but its index
					// still advances, and lastEventTime stays unchanged.
					SMAFEvent event = SMAFFile.getMobileSMAFEvent(te);
					if (event != null)
					{
						// Each absolute time is scaled and truncated before subtracting, so
						// rounding does not pile up. For example, with a factor of 0.25 and times
						// 2, 4 and 6 the deltas are 0, 1 and 0, which add up to the truncated
						// total of 1; truncating each 2-unit delta on its own would give 0.
						event.setDuration((int)(te.getTime() * stepFactorD) - (int)(lastEventTime * stepFactorD));
						mobileEvents.add(event);
						lastEventTime = te.getTime();
					}
					eventIndex[controlChannel]++;
				}
				else
				{
					// This point is reached with notesParsed true only when the control events are
					// used up as well, so continue lets the loop condition end the merge.
					if (notesParsed) continue;
					
					TimeNote tn = ((Part)events.elementAt(noteChannel)).getNote(noteIndex[noteChannel]);
					int duration = (int)(tn.getTime() * stepFactorD) - (int)(lastEventTime * stepFactorD);
					
					// MobileNoteEvent
					int pitch = tn.getNote();
					int playingChannel = ((Part)events.elementAt(noteChannel)).getChannel();
					
					// failsafe
					if (po.checked(" NO-CRASH-CYMBAL"))
					{
						pitch = replaceCrashCymbal(playingChannel, pitch);
					}
					
					int velocity = tn.getVolume();
					// The gate is the scaled end time minus the scaled start time, using the same
					// truncation scheme but with the G factor.
					int gate = (int)((tn.getTime() + tn.getDuration()) * stepFactorG) - (int)(tn.getTime() * stepFactorG);
					MobileNoteEvent me = new MobileNoteEvent(playingChannel, pitch, velocity, gate); 
					me.setDuration(duration);
					mobileEvents.add(me);
					
					noteIndex[noteChannel]++;
					lastEventTime = tn.getTime();
					lastGate = gate;
				}
			}
		}
		
		resultEvents.addAll(mobileEvents);

		MobileEosEvent eos = new MobileEosEvent();
		// The last gate is converted from G units to D units, as in createHandyPhone.
		eos.setDuration(lastGate*timeBaseGInMillisec/timeBaseDInMillisec);
		resultEvents.add(eos);

		return t;
	}
	
	/**
	 * Every element must be a MobileNoteEvent. skew carries the rounding loss into the next
	 * duration. For example, with a factor of 0.5 and durations 3 and 3, the first becomes 1 with
	 * skew -1, and the second becomes (3 + 1) * 0.5 = 2 with skew back at 0.
	 */
	private static void applyTimeBase(Vector events, int bpm, int songTimebase, byte timeBaseDInMillisec, byte timeBaseGInMillisec)
	{
		double stepFactorD = songTimebase / (1000.0 * timeBaseDInMillisec * bpm);
		double stepFactorG = songTimebase / (1000.0 * timeBaseGInMillisec * bpm);
		double skew = 0;
		
		for (Iterator i = events.iterator(); i.hasNext();)
		{
			MobileNoteEvent event = (MobileNoteEvent)i.next();
			
			int originalDuration = event.getDuration();
			int duration = (int)((event.getDuration() - skew) * stepFactorD);
			int gateTime = (int)(event.getGateTime() * stepFactorG);
			
			event.setDuration(duration); event.setGateTime(gateTime);
			skew += (duration / stepFactorD) - originalDuration;
		}
	}
	
	/**
	 * Truncates toward zero; for example, 60 with a factor of 1.5 gives 90.
	 */
	public static int map(int note, double mlpFactor)
	{
		return (int)(note * mlpFactor);
	}
	
	/**
	 * Only notes on drum channel 9 are changed.
	 */
	private static int replaceCrashCymbal(int channel, int note)
	{
		if (channel == 9)
		{
			if (note == 49) note = 44; // Crash Cymbal 1 -> Pedal Hi-Hat
			if (note == 57) note = 46; // Crash Cymbal 2 -> Open Hi-Hat
		}
		return note;
	}
		
	/**
	 * Channels outside 0 to 15 are ignored. Returns the lowest unused channel, or -1 when all 16
	 * are taken.
	 */
	private static int getUnusedChannel(Vector parts)
	{
		boolean[] channels = new boolean[16];
		Arrays.fill(channels, false);
		
		for (int i = 0; i < parts.size(); i++)
		{
			int c = ((Part)parts.get(i)).getChannel();
			if (c >= 0 && c < channels.length)
			{
				channels[c] = true;
			}
		}
		
		for (int i = 0; i < channels.length; i++)
		{
			if (!channels[i]) return i;
		}
		return -1;
	}
	
	public boolean isSourceValid()
	{
		return sequenceData.isSourceValid();
	}
	
	public SMAFSequenceData getSequenceData() 
	{
		return sequenceData;
	}
	
	public SMAFSetupData getSetupData() 
	{
		return setupData;
	}
}
