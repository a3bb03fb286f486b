package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.VibraPart;
import com.norvitra.rtcreator.events.GenericEvent;
import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.sound.smaf.events.BankSelectEvent;
import com.norvitra.rtcreator.sound.smaf.events.ExpressionEvent;
import com.norvitra.rtcreator.sound.smaf.events.HandyNoteEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileControlChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobilePitchBendEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileSysExEvent;
import com.norvitra.rtcreator.sound.smaf.events.ModulationEvent;
import com.norvitra.rtcreator.sound.smaf.events.OctaveShiftEvent;
import com.norvitra.rtcreator.sound.smaf.events.PanEvent;
import com.norvitra.rtcreator.sound.smaf.events.PitchBendEvent;
import com.norvitra.rtcreator.sound.smaf.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;
import com.norvitra.rtcreator.sound.smaf.events.VolumeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.Event;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.VoiceEvent;
import com.norvitra.rtcreator.utils.MultipassPolyphonyReducer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * <p>Utiliy class for reading a writing SMAF MMMD files.
 */
 
public class SMAFFile implements SMAFChunk
{
	// SMAF objects
	SMAFContentsInfo contentsInfo = new SMAFContentsInfo();
	SMAFOptionalData optionalData = new SMAFOptionalData();
	/**
	 * These hold SMAFTrack, SMAFPCMTrack and SMAFGraphicsTrack objects, and convert() writes them
	 * in that order.
	 */
	Vector trackChunks = new Vector();
	Vector pcmChunks = new Vector();
	Vector graphicsChunks = new Vector();
	
	// constructors
	public SMAFFile()
	{
	}
	public SMAFFile(byte[] bytes)
	{
		// parse bytes
		parse(bytes);
	}
	// SMAFChunk interface
	// BEGIN SMAFChunk interface
	public byte[] getChunkId()
	{
		return "MMMD".getBytes();
	}
	public void parse(byte[] bytes) throws RingtoneParseException
	{
		int pos = 0;
		
		// parse file header
		pos += parseHeader(bytes);
		
		// parse remaining data
		trackChunks.clear();
		pcmChunks.clear();
		graphicsChunks.clear();
		
		int count = 1;
		// The loop needs at least three bytes left, so the final two bytes are never parsed as a
		// chunk; convert() writes its two-byte CRC there. A return of zero from parseBodyChunk
		// ends the loop, so data after an unknown chunk is ignored.
		while ((pos + 2 < bytes.length) && (count > 0)) {
			count = parseBodyChunk(bytes, pos);
			
			pos += count;
		}
	}
	// END SMAFChunk interface
	
	// additional methods
	protected int parseBodyChunk(byte[] bytes, int pos)
	{
		int pos2 = pos;
		
		// read the chunk id
		byte[] chunkName = NumericUtils.partOfArray(bytes, pos);
		
		if (NumericUtils.arraysMatch(chunkName, SMAFTrack.getChunkIdBase())) {
			SMAFTrack track = new SMAFTrack();
			pos2 += track.parse(bytes, pos);
			
			trackChunks.add(track);
		} else if (NumericUtils.arraysMatch(chunkName, SMAFPCMTrack.getChunkIdBase())) {
			SMAFPCMTrack track = new SMAFPCMTrack();
			pos2 += track.parse(bytes, pos);
			
			pcmChunks.add(track);
		} else if (NumericUtils.arraysMatch(chunkName, SMAFGraphicsTrack.getChunkIdBase())) {
			SMAFGraphicsTrack track = new SMAFGraphicsTrack();
			pos2 += track.parse(bytes, pos);
			
			graphicsChunks.add(track);
		}
		
		// unknown chunks consume nothing, which stops the parsing
		return pos2 - pos;
	}
	private int parseHeader(byte[] bytes) throws RingtoneParseException
	{
		int pos = 0;
		
		if ((bytes == null) || (bytes.length < 8)) {
			throw new RingtoneParseException("Empty SMAF file specified");
		}
		
		// skip any leading bytes until we see a MMMD sequence
		while ((pos + 8 < bytes.length) && (!(NumericUtils.arraysMatch(bytes, getChunkId(), pos)))) {
			pos++;
		}
		
		if (NumericUtils.arraysMatch(bytes, getChunkId(), pos)) {
			// advance past the chunkid
			pos += 4;
			
			// advance past the total length
			pos += 4;
			
			// parse the contents info chunk
			pos += contentsInfo.parse(bytes, pos);
			
			// parse the optional data chunk
			pos += optionalData.parse(bytes, pos);
		} else {
			throw new RingtoneParseException("Invalid SMAF header provided");
		}
		
		return pos;
	}
	public byte[] convert() throws RingtoneConvertException
	{
		// convert the parts of the SMAF file
		byte[] contentsInfoBytes = contentsInfo.convert();
		
		byte[] optionalDataBytes = optionalData.convert();
		
		Vector trackChunksBytes = new Vector(trackChunks.size());
		Vector pcmChunksBytes = new Vector(pcmChunks.size());
		Vector graphicsChunksBytes = new Vector(graphicsChunks.size());
		
		// allocate the ByteArrayOutputStream for the file
		int fileLength = contentsInfoBytes.length + optionalDataBytes.length + 2;
		for (int i = 0; i < trackChunks.size(); i++) {
			byte[] bytes = ((SMAFTrack) trackChunks.elementAt(i)).convert();
			
			fileLength += bytes.length;
			
			trackChunksBytes.add(bytes);
		}
		for (int i = 0; i < pcmChunks.size(); i++) {
			byte[] bytes = ((SMAFPCMTrack) pcmChunks.elementAt(i)).convert();
			
			fileLength += bytes.length;
			
			pcmChunksBytes.add(bytes);
		}
		for (int i = 0; i < graphicsChunks.size(); i++) {
			byte[] bytes = ((SMAFGraphicsTrack) graphicsChunks.elementAt(i)).convert();
			
			fileLength += bytes.length;
			
			graphicsChunksBytes.add(bytes);
		}
		
		// make the output stream
		ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(fileBytes);
		
		try {
			// write the parts of the file
			dos.write(getChunkId());
			dos.writeInt(fileLength);
			
			dos.write(contentsInfoBytes);
			
			dos.write(optionalDataBytes);
			
			for (int i = 0; i < trackChunksBytes.size(); i++) {
				byte[] bytes = (byte[]) trackChunksBytes.get(i);
			
				dos.write(bytes);
			}
			for (int i = 0; i < pcmChunksBytes.size(); i++) {
				byte[] bytes = (byte[]) pcmChunksBytes.get(i);
			
				dos.write(bytes);
			}
			for (int i = 0; i < graphicsChunksBytes.size(); i++) {
				byte[] bytes = (byte[]) graphicsChunksBytes.get(i);
			
				dos.write(bytes);
			}
			
			// add the crc16
			short crc = getCRC(fileBytes.toByteArray());
			dos.writeShort(crc);
		} catch (IOException e) {
			throw new RingtoneConvertException("Error writing SMAF file");
		}
		
		return fileBytes.toByteArray();
	}
	private short getCRC(byte[] bytes)
	{
		return (short) CRCMaker.makeCrc(bytes);
	}
	
	public String toString()
	{
		String str = "SMAFFile:\n" + contentsInfo.toString() + "\n" + optionalData.toString() + "\n";
		// Only track chunks are listed, not PCM or graphics chunks.
		for (int i = 0; i < trackChunks.size(); i++) {
			str += "Track " + i + " : " + ((SMAFTrack) trackChunks.elementAt(i)).toString() + "\n";
		}
		
		return str;
	}
	public void print()
	{
		System.out.println(this);
	}
	
	public PolyRingtone convertToRingtone()
	{
		// make the ringtone
		PolyRingtone ringtone = new PolyRingtone();
		
		// set the name, copyright, composer
		if (contentsInfo.getTag("ST") != null) {
			ringtone.setSongName(contentsInfo.getTag("ST"));
		} else if (optionalData.getTag("ST") != null) {
			ringtone.setSongName(optionalData.getTag("ST"));
		}
		if (contentsInfo.getTag("CR") != null) {
			ringtone.setCopyright(contentsInfo.getTag("CR"));
		} else if (optionalData.getTag("CR") != null) {
			ringtone.setCopyright(optionalData.getTag("CR"));
		}
		if (contentsInfo.getTag("SW") != null) {
			ringtone.setSongComposer(contentsInfo.getTag("SW"));
		} else if (optionalData.getTag("SW") != null) {
			ringtone.setSongComposer(optionalData.getTag("SW"));
		}
		
		Score score = new Score();
		PCMScore pcmScore = new PCMScore();
		VibraPart vibraPart = new VibraPart();
		
		// set the ppqn and tempo
		score.setPpqn(480);
		// A tempo of 500000 microseconds per quarter is 120 beats per minute. The ppqn is 480.
		score.setTempo(500000);
		
		// have each track export its parts
		int partNumber = 0;
		Enumeration tracks = trackChunks.elements();
		
		// build the parts together
		Vector parts = new Vector();
		while (tracks.hasMoreElements()) {
			SMAFTrack aTrack = (SMAFTrack) tracks.nextElement();
			
			Part[] someParts = aTrack.convertToParts(partNumber, score.getTempo(), score.getPpqn(), pcmScore, vibraPart);
			
			// add the track's parts to the score
			for (int i = 0; i < someParts.length; i++) {
				// just append non-empty tracks to the parts list
				if (!someParts[i].getNotes().isEmpty()) {
					// append type 0 parts together
					if (aTrack.getFormatType() == 0)
					{
						appendPart( parts, someParts[i] );
					} else {
						parts.add( someParts[i] );
					}
					
					// Only non-empty parts advance the count, and the count is passed as the
					// starting part number to the next track.
					partNumber++;
				}
			}
		}
		
		for (int i = 0; i < parts.size(); i++) {
			Score score2 = new Score();
			score2.setParts( parts );
			
			Part part = (Part) parts.get(i); 
			Part part2 = null;
			
			
			// Voice events in a part with a channel are moved onto that channel, but only when
			// getChannelPart finds no part for the event's current channel.
			for( int j = 0; j < part.getEvents().size(); j++ ) {
					if( part.getChannel() >= 0 )
					{
						Event part_event = (Event) part.getEvent( j ).getEvent();
						if( part_event instanceof VoiceEvent && score2.getChannelPart( ((VoiceEvent)part_event).getChannel() ) == null) {
							((VoiceEvent)part_event).setChannel((short)part.getChannel());
						}
					}
			}
		}
		
		// have each part export its notes to the score
		Enumeration partsEnum = parts.elements();
		while (partsEnum.hasMoreElements()) {
			Part part = (Part) partsEnum.nextElement();
			
			score.append(part);
		}
		
		ringtone.setScore(score);
		
		// have the pcm tracks export samples
		Enumeration pcmTracks = pcmChunks.elements();
		while (pcmTracks.hasMoreElements()) {
			SMAFPCMTrack aTrack = (SMAFPCMTrack) pcmTracks.nextElement();
			
			aTrack.exportSamples(pcmScore, score.getPpqn(), score.getTempo());
		}
		
		ringtone.setPcmScore(pcmScore);
		
		// add a vibra part
		if (!vibraPart.isEmpty()) {
			// find a valid channel
			// to do this we will pick one that is not already in use
			Set usedChannels = new HashSet();
			// Candidates are channels 0-14, and 15 is never offered. If all of them are in use,
			// the vibra part keeps its existing channel.
			for (int i = 0; i < 15; i++) {
				usedChannels.add(new Integer(i));
			}
			for (int i = 0; i < score.getPartsCount(); i++) {
				Part aPart = score.getPart(i);
				int channel = aPart.getChannel();
				usedChannels.remove(new Integer(channel));
			}
			if (usedChannels.iterator().hasNext()) {
				vibraPart.setChannel(((Integer) usedChannels.iterator().next()).intValue());
			}
			
			ringtone.setVibraPart(vibraPart);
		}
		
		return ringtone;
	}
	
	private void appendPart( Vector parts, Part part ) {
		Enumeration partsEnum = parts.elements();
		while (partsEnum.hasMoreElements()) {
			Part part2 = (Part)partsEnum.nextElement();
			// Drum parts always merge into the first existing channel-9 part. Other parts merge
			// into the first non-drum part with the same instrument. A part that matches nothing
			// is added, and a non-drum part first gets a free channel.
			if( part.getChannel() == 9 && part2.getChannel() == 9 )
			{
				// Because this is fixed at 2, only the mergeWith branch runs.
				int merge_rhythms = 2;
				switch( merge_rhythms )
				{
					case 1:
						if( part2.getNotes().size() < part.getNotes().size()) {
							part2.setTitle( part.getTitle() );
							part2.setInstrument( part.getInstrument() );
							part2.setNotes( part.getNotes() );
						}
						break;
					case 2:
						part2.mergeWith( part );
						break;
				}
				return;
			} else 
			if( ( part.getInstrument() == part2.getInstrument() ) && 
				part.getChannel() != 9 &&
				part2.getChannel() != 9 ) {
				// append the parts together
				part2.mergeWith( part );
				return;
			}
		}
		if( part.getChannel() != 9 )
			part.setChannel( findFreeChannel( parts ) );
		
		parts.add( part );
	}
	
	private int findFreeChannel( Vector parts ) {
		// Channels 0-14 are tried, skipping 9. If all are taken, 15 is returned, so several parts
		// can end up sharing channel 15.
		for( int channel = 0; channel < 15; channel++ ) {
			if( channel == 9 )
				continue;
			boolean used = false;
			for( int i = 0; i < parts.size(); i++ ) {
				if( ((Part) parts.get(i)).getChannel() == channel ) {
					used = true;
					break;
				}
			}
			if( !used )
				return channel;
		}
		return 15;
	}
	
	/// for converting ringtones to smaf
	public void convertFromRingtone(PolyRingtone ringtone)
	{
		this.convertFromRingtone( ringtone, new Options() );
	}
	
	/**
	 * <p>Converts the given PolyRingtone into an SMAF file.  It is a good idea to set the
	 * audio format in the options to that required by the generated SMAF file before
	 * completing the conversion.
	 */
	public void convertFromRingtone(PolyRingtone ringtone, Options options)
	{
		// The option keys begin with a space and must match exactly. MA1 takes precedence if both
		// MA1 and MA2 are set. setSize drops every part past the limit.
		if (options.checked(" MA1")) {
			PolyRingtone truncated = (PolyRingtone) ringtone.truncatePolyphonyLevel(4);
			if (truncated.getScore().getParts().size() > 4) {
				truncated.getScore().getParts().setSize(4);
			}
			
			convertFromRingtoneAsHandyPhone(truncated, options, (byte) 0);
		} else if (options.checked(" MA2")) {
			PolyRingtone truncated = (PolyRingtone) ringtone.truncatePolyphonyLevel(16);
			if (truncated.getScore().getParts().size() > 16) {
				truncated.getScore().getParts().setSize(16);
			}
			
			convertFromRingtoneAsHandyPhone(truncated, options, (byte) 1);
			
			// add the pcm data
			convertPcmData(ringtone, options);
		} else {
			// truncate the polyringtone
			convertFromRingtoneAsMobileNormal((PolyRingtone) ringtone.truncatePolyphonyLevel(40), options);
		}
	}
	private void convertFromRingtoneAsMobileNormal(PolyRingtone ringtone, Options options)
	{
		// clear any existing tracks
		trackChunks.clear();
		pcmChunks.clear();
		graphicsChunks.clear();
		
		// build up the contentsInfo chunk
		contentsInfo.setContentsClass((byte) 0);
		contentsInfo.setContentsType((byte) 50);
		contentsInfo.setContentsCodeType((byte) 1);
		contentsInfo.setCopyCounts((byte) 0);
		
		// build the lock status byte, starting with the upper bits set
		byte lockStatus = (byte) 0xF8;
		// set whether editing is forbidden
		if (options.checked(" FORBID-EDIT")) {
			lockStatus |= 4;
		}
		// set whether rework is forbidden
		if (options.checked(" FORBID-SAVE")) {
			lockStatus |= 2;
		}
		// set whether transmission is forbidden
		if (options.checked(" FORBID-TRANSMISSION")) {
			lockStatus |= 1;
		}
		contentsInfo.setCopyStatus(lockStatus);
		
		// fill up the optionaldata chunk
		optionalData = new SMAFOptionalData();
		if (!ringtone.getSongName().equals("")) {
			optionalData.setTag("ST", ringtone.getSongName());
		} else {
			// set the song name to the default ringtone name
			optionalData.setTag("ST", "Untitled");
		}
		if (!ringtone.getCopyright().equals("")) {
			optionalData.setTag("CR", ringtone.getCopyright());
		}
		if (!ringtone.getSongComposer().equals("")) {
			optionalData.setTag("SW", ringtone.getSongComposer());
		}
		if (!ringtone.getComment().equals("")) {
			optionalData.setTag("VN", ringtone.getComment());
		}
		
		// track 5 is the only track
		SMAFTrack track5 = SMAFTrack.createMobile(ringtone.getScore().getParts(), 
												  ringtone.getScore().getPpqn(), 
												  	ringtone.getScore().getTempo(), 
												  	ringtone.getPcmScore(), 
												  	(byte) 4, 
												  	(byte) 4, 
												  	options, 
												  	ringtone.getSetupSysExMessages(), 
												  	ringtone.getDataSysExMessages());
		track5.setTrackNumber((byte) 5);
		
		trackChunks.add(track5);
	}
	private void convertFromRingtoneAsMobileCompressed(PolyRingtone ringtone, Options options)
	{
		throw new UnsupportedOperationException("Method convertFromRingtoneAsMobileCompressed() not yet implemented.");
	}
	private void convertFromRingtoneAsHandyPhone(PolyRingtone ringtone, Options options, byte smafType)
	{
		// clear any existing tracks
		trackChunks.clear();
		pcmChunks.clear();
		graphicsChunks.clear();
		
		// build up the contentsInfo chunk
		contentsInfo.setContentsClass((byte) 0);
		contentsInfo.setContentsType(smafType);
		contentsInfo.setContentsCodeType((byte) 1);
		contentsInfo.setCopyCounts((byte) 0);
		
		// build the lock status byte
		byte lockStatus = 0;
		// set whether editing is forbidden
		if (options.checked(" FORBID-EDIT")) {
			lockStatus |= 4;
		}
		// set whether rework is forbidden
		if (options.checked(" FORBID-SAVE")) {
			lockStatus |= 2;
		}
		// set whether transmission is forbidden
		if (options.checked(" FORBID-TRANSMISSION")) {
			lockStatus |= 1;
		}
		contentsInfo.setCopyStatus(lockStatus);
		
		// fill up the contentsinfo chunk
		if (!ringtone.getSongName().equals("")) {
			contentsInfo.setTag("ST", ringtone.getSongName());
		}
		if (!ringtone.getCopyright().equals("")) {
			contentsInfo.setTag("CR", ringtone.getCopyright());
		}
		if (!ringtone.getSongComposer().equals("")) {
			contentsInfo.setTag("SW", ringtone.getSongComposer());
		}
		if (!ringtone.getComment().equals("")) {
			contentsInfo.setTag("VN", ringtone.getComment());
		}
		
		// fill up an empty optionaldata chunk
		optionalData = new SMAFOptionalData();
		
		// get the set of instruments used in the score
		Set instrumentsUsed = getInstrumentsUsed(ringtone.getScore());
		
		// check whether we should replace the crash cymbals
		if (options.checked(" NO-CRASH-CYMBAL")) {
			// check for the crash cymbal
			Integer crashCymbal1 = new Integer(0x8031);
			Integer crashCymbal2 = new Integer(0x8039);
			Integer rideCymbal1 = new Integer(0x802C);
			Integer rideCymbal2 = new Integer(0x802E);
			
			if (instrumentsUsed.contains(crashCymbal1)) {
				instrumentsUsed.remove(crashCymbal1);
				instrumentsUsed.add(rideCymbal1);
			}
			if (instrumentsUsed.contains(crashCymbal2)) {
				instrumentsUsed.remove(crashCymbal2);
				instrumentsUsed.add(rideCymbal2);
			}
		}
		
		// filter out the drum channel from the parts
		Vector parts = ringtone.getScore().getParts();
		
		int drumSounds = 0;
		
		if (options.checked(" MA1")) {
			// This is the number of voices left over after one voice per part, under the player's
			// limit. Each melodic part may split into 1 + drumSounds mono parts, and any extra
			// parts it uses are taken off. For example, MA1 with 2 parts gives 2 spare. If the
			// first part splits into 3, nothing is left for the next.
			drumSounds = Math.max(0, 4 - parts.size());
		}
		if (options.checked(" MA2")) {
			drumSounds = Math.max(0, 16 - parts.size());
		}
		
		Vector monoparts = new Vector();
		for (int i = 0; i < parts.size(); i++) {
			Part aPart = (Part) parts.get(i);
			if (aPart.getChannel() != 9) {
				if (aPart.getNotes().isEmpty()) {
					continue;
				}
				
				// reduce the polyphony to better match the player
				Vector partMonoParts = ( new MultipassPolyphonyReducer() ).reducePolyphony( aPart, 1 + drumSounds).getMonoParts();
				drumSounds -= partMonoParts.size() - 1;
				
				monoparts.addAll( partMonoParts );
			}
		}
		
		// filter out duplicated events
		filterDuplicatedEvents( monoparts );
		
		// add the drum parts
		for (int i = 0; i < ringtone.getScore().getParts().size(); i++) {
			if (ringtone.getScore().getPart(i).getChannel() == 9) {
				monoparts.addAll(ringtone.getScore().getPart(i).getDrumParts(SMAFConstants.drumPitchesMa2, options.checked(" NO-CRASH-CYMBAL")));
			}
		}
		
		Part[] partArray = new Part[monoparts.size()];
		for (int i = 0; i < partArray.length; i++) {
			partArray[i] = (Part) monoparts.elementAt(i);
		}
		
		int durationBase = 4;
		int gateTimeBase = 4;
		Collection events = getHandyEventsFromParts(partArray, ringtone.getScore().getPpqn(), ringtone.getScore().getTempo(), durationBase, gateTimeBase);
		
		Collection[] eventLists = getHandyEventLists(events, partArray.length);
		
		// add the events individually, four parts per track
		for (int i = 0; i < (eventLists.length - 1) / 4 + 1; i++) {
			ArrayList someEventLists = new ArrayList();
			
			for (int j = i * 4; 
					j < (i + 1) * 4 && j < eventLists.length; 
					j++) {
				someEventLists.add(eventLists[j]);
			}
			
			// create a track and set the parts to the list of parts
			SMAFTrack aTrack = SMAFTrack.createHandyPhone(someEventLists, (byte) durationBase, (byte) gateTimeBase);
			aTrack.setTrackNumber((byte) (i + 1));
			
			trackChunks.add(aTrack);
		}
		
		// add the instruments to the first track
		if (!trackChunks.isEmpty()) {
			SMAFTrack firstTrack = (SMAFTrack) trackChunks.get(0);
			
			firstTrack.addSysExs(instrumentsUsed);
		}
	}
	private void filterDuplicatedEvents(Vector parts)
	{
		for (int i = 0; i < parts.size(); i++) {
			Part part = (Part) parts.get(i);
			
			int count = 0;
			// remove later duplicated events
			for (int j = 0; j < part.getEvents().size() - 1; j++) {
				TimeEvent event1 = part.getEvent(j);
				
				for (int k = j + 1; k < part.getEvents().size(); k++) {
					if (event1.equals(part.getEvent(k))) {
						part.getEvents().remove(k);
						// update k to now have the value of the event that went to the position of the removed event
						k--;
						
						count++;
					}
				}
			}
		}
	}
	private void printPitchBendVoiceEvents(Vector parts, int time)
	{
		for (int i = 0; i < parts.size(); i++) {
			Part part = (Part) parts.get(i);
			
			for (int j = 0; j < part.getEvents().size(); j++) {
				TimeEvent event = part.getEvent(j);
				// if this is at the specified time, and it's a PitchBendVoiceEvent, print it
				if ((event.getEvent() instanceof PitchBendVoiceEvent) && (event.getTime() == time)) {
					System.out.println(event);
				}
			}
		}
	}
	/**
	 * <p>Gets the set of instruments used in the given score.
	 * 
	 * @return 	the set of instruments used, of format (bankNumber << 8 | prog), where bankNumber is a 
	 * 			MIDI bank number and prog is a MIDI program number.
	 */
	protected Set getInstrumentsUsed(Score score)
	{
		return getInstrumentsUsed(score, false);
	}
	protected Set getInstrumentsUsed(Score score, boolean forCeriaLCD)
	{
		// get the parts from the score
		Iterator partIterator = score.getParts().iterator();
		
		// loop over parts
		Set instruments = new HashSet();
		while (partIterator.hasNext()) {
			Part part = (Part) partIterator.next();
			
			// synthesize bank numbers from channel numbers
			int bankNumber = part.getChannel() == 9 ? 128 : 0;
			
			if (bankNumber != 0) {
				// drum parts need note "instruments"
				if (!forCeriaLCD) {
					for (Iterator it = part.getPitchSet().iterator(); it.hasNext(); ) {
						Integer midiNote = (Integer) it.next();
						
						instruments.add(new Integer((bankNumber << 8) | midiNote.byteValue()));
					}
				}
			} else {
				// melodic parts need instruments
				int midiProgram = part.getInstrument();
				if (midiProgram != -1) {
					instruments.add(new Integer((bankNumber << 8) | midiProgram));
				} else {
					instruments.add(new Integer((bankNumber << 8) | 0));
				}
			}
		}
		
		return instruments;
	}
	/**
	 * This method converts a list of parts to a collection of SMAFEvents
	 * that represent the information in the parts. The parts should all be
	 * monophonic, and vibra parts should be first.
	 * 
	 * @param	parts				The array of monoparts
	 * @param	ppqn				The ppqn/TPQ
	 * @param	tempo				The tempo in microseconds/quarter
	 * @param	durationBase		The time code offset (usually 4 or 3)
	 * @param	gateTimeBase 	The note duration multiplier 
	 */
	protected Collection getHandyEventsFromParts(Part[] parts, int ppqn, int tempo, int durationBase, int gateTimeBase)
	{
		Collection events = new Vector();
		
		// The tempo is in microseconds per quarter, so tempo / 1000 / ppqn is milliseconds per
		// tick, and this is then divided by the base. For example, 500000 / (4 * 1000.0 * 480) ≈
		// 0.2604. Each delay is taken as the mapped note time minus the mapped realTime, so it
		// follows the running clock rather than the previous event.
		double divisorA = (double) tempo / (durationBase * 1000.0 * ppqn);
		double divisorB = (double) tempo / (gateTimeBase * 1000.0 * ppqn);
		
		int octaveShiftBase = 3;
		
		// keep track of the volume of the parts
		// set the currentVolume to -1, so we write at least one volume value to the track
		int[] currentVolumes = new int[parts.length];
		Arrays.fill(currentVolumes, -1);
		
		// output each parts header
		for (int i = 0; i < parts.length; i++) {
			// output the bank select
			if (parts[i].getChannel() == 9) {
				events.add(new BankSelectEvent(i, 128));
			} else {
				events.add(new BankSelectEvent(i, 0));
			}
			
			// output the program changes
			int instrument = parts[i].getInstrument();
			if (instrument > -1) {
				events.add(new ProgramChangeEvent(i, instrument));
			}
			
			// output the initial volume (the first note on the part)
			if (!parts[i].getNotes().isEmpty()) {
				events.add(new VolumeEvent(i, parts[i].getNote(0).getVolume()));
			}
		}
		
		// keep track of the octave of each part
		int[] octaves = new int[parts.length];
		Arrays.fill(octaves, 0);
		
		// keep track of the actual time of day from division of 0 onwards
		double realTime = 0.0;
		
		// all done with headers, write the notes
		boolean doneNotes = false;
		boolean doneEvents = false;
		int[] currentNotes = new int[parts.length];
		Arrays.fill(currentNotes, 0);
		int[] currentPolyEvents = new int[parts.length];
		Arrays.fill(currentPolyEvents, 0);
		while ((!doneNotes) || (!doneEvents)) {
			doneNotes = true;
			doneEvents = true;
			
			// find the next note to add
			int nextTime = Integer.MAX_VALUE;
			int nextPartIndex = 0;
			// Only the next unwritten note of each part is compared. The output is therefore in
			// time order only if every part's notes, and likewise its events, are already sorted
			// by time.
			for (int i = 0; i < parts.length; i++) {
				// if the part is not done, this part could be the next one
				if (currentNotes[i] < parts[i].getNotes().size()) {
					doneNotes = false;
					
					// get the time of the next note
					int noteTime = parts[i].getNote(currentNotes[i]).getTime();
					
					// select this part if its time is lowest so far
					if (nextTime > noteTime) {
						nextPartIndex = i;
						nextTime = noteTime;
					}
				}
			}
			
			// find the next polyevent to add
			int nextPolyTime = Integer.MAX_VALUE;
			int nextPolyPart = 0;
			for (int i = 0; i < parts.length; i++) {
				// if the part is not done, this part could be the next one
				if (currentPolyEvents[i] < parts[i].getEvents().size()) {
					doneEvents = false;
					
					// get the time of the next event
					int polyTime = parts[i].getEvent(currentPolyEvents[i]).getTime();
					
					// select this part if its time is lowest so far
					if (nextPolyTime > polyTime) {
						nextPolyPart = i;
						nextPolyTime = polyTime;
					}
				}
			}
			
			// pick either the next note or poly event, depending on which is first
			if ((!doneEvents) && ((doneNotes) || (nextPolyTime <= nextTime))) {
				// write the poly event
				// get the next polyevent
				TimeEvent polyEvent = parts[nextPolyPart].getEvent(currentPolyEvents[nextPolyPart]);
				SMAFEvent event = getHandySMAFEvent(polyEvent, nextPolyPart);
				
				// write the event to the output stream
				if (event != null) {
					int duration = SMAFTrack.map(polyEvent.getTime(), divisorA) - SMAFTrack.map((int) realTime, divisorA);
					event.setDuration(duration);
					
					events.add(event);
					
					realTime += (double) duration / divisorA;
				}
				
				currentPolyEvents[nextPolyPart]++;
			} else if (!doneNotes) {
				// write the next note
				TimeNote note = parts[nextPartIndex].getNote(currentNotes[nextPartIndex]);
				
				// how long since the previous note stopped
				int duration = SMAFTrack.map(note.getTime(), divisorA) - SMAFTrack.map((int) realTime, divisorA);
				if (note.getVolume() != currentVolumes[nextPartIndex]) {
					// output a volume event
					VolumeEvent volumeEvent = new VolumeEvent(nextPartIndex, note.getVolume());
					// The gap before the note is spent on this event instead. The note itself then
					// gets zero, so the delay is counted once.
					volumeEvent.setDuration(duration);
					
					events.add(volumeEvent);
					
					currentVolumes[nextPartIndex] = note.getVolume();
					
					// update the clock
					realTime += (double) duration / divisorA;
					// update the duration to zero
					duration = 0;
				}
				
				// find the octave of this note
				int newOctave;
				// The current octave covers notes in the window (36 + 12 * octave, 84 + 12 *
				// octave]. A note outside it picks a new octave. For example, note 90 gives ((90 -
				// 84 - 1) / 12) + 1 = 1, which is window (48, 96]. Note 30 gives -(((36 - 30) /
				// 12) + 1) = -1, which is window (24, 72].
				if (note.getNote() <= 36 + (octaves[nextPartIndex] * 12) || note.getNote() > 84 + (octaves[nextPartIndex] * 12)) {
					if (note.getNote() > 36 && note.getNote() <= 84) {
						newOctave = 0;
					} else if (note.getNote() <= 36) {
						newOctave = -(((36 - note.getNote()) / 12) + 1);
					} else {
						newOctave = ((note.getNote() - 84 - 1) / 12) + 1;
					}
					
					OctaveShiftEvent octaveEvent = new OctaveShiftEvent(nextPartIndex, newOctave);
					octaveEvent.setDuration(duration);
					events.add(octaveEvent);
					
					octaves[nextPartIndex] = newOctave;
					
					// update the clock
					realTime += (double) duration / divisorA;
					// update the duration to zero
					duration = 0;
				} else {
					// leave the octave unchanged
					newOctave = octaves[nextPartIndex];
				}
				
				// write a MA on event
				int oct = (note.getNote() / 12) - octaveShiftBase - newOctave;
				int key = note.getNote() % 12;
				if (key == 0) {
					key = 12;
					oct--;
				}
				int gateTime = SMAFTrack.map(note.getTime() + note.getDuration(), divisorB) - SMAFTrack.map(note.getTime(), divisorB);
				HandyNoteEvent noteEvent = new HandyNoteEvent(nextPartIndex, oct, key, gateTime);
				noteEvent.setDuration(duration);
				events.add(noteEvent);
				
				currentNotes[nextPartIndex]++;
				
				// update the time clock
				realTime += (double) duration / divisorA;
			}
		}
		
		return events;
	}
	/**
	 * Converts a standard event into an event to place into a Handy Phone track. Returns
	 * null if no such event exists.
	 */
	public static SMAFEvent getHandySMAFEvent(TimeEvent event, int channel)
	{
		GenericEvent event2 = event.getEvent();
		
		SMAFEvent mobileEvent = null;
		if (event2 instanceof PitchBendVoiceEvent) {
			// This scales 0-16383 to 0-127 with integer division, so Math.floor changes nothing.
			// For example, 8192 gives 127 * 8192 / 16383 = 63. The product fits in an int.
			int value = (int) Math.floor((127 * ((PitchBendVoiceEvent) event2).getValue()) / 16383);
			// The channel here is the caller's part index. getMobileSMAFEvent uses the event's own
			// channel instead.
			mobileEvent = new PitchBendEvent(channel, value);
		}
		if (event2 instanceof ControllerChangeVoiceEvent) {
			short controller = ((ControllerChangeVoiceEvent) event2).getControllerNumber();
			short controllerValue = ((ControllerChangeVoiceEvent) event2).getControllerValue();
			
			// Only controllers 0, 1, 7, 10 and 11 have a handy-phone form. For any other
			// controller the method returns null.
			switch (controller) {
				case 0: mobileEvent = new BankSelectEvent(channel, controllerValue);
						break;
				
				case 1: mobileEvent = new ModulationEvent(channel, controllerValue);
						break;
				
				case 7: mobileEvent = new VolumeEvent(channel, controllerValue);
						break;
				
				case 10: mobileEvent = new PanEvent(channel, controllerValue);
						break;
				
				case 11: mobileEvent = new ExpressionEvent(channel, controllerValue);
						break;
			}
		}
		
		return mobileEvent;
	}
	public static SMAFEvent getMobileSMAFEvent(TimeEvent event)
	{
		GenericEvent event2 = event.getEvent();
		
		SMAFEvent mobileEvent = null;
		if (event2 instanceof PitchBendVoiceEvent) {
			mobileEvent = new MobilePitchBendEvent(((PitchBendVoiceEvent) event2).getChannel(), ((PitchBendVoiceEvent) event2).getLsb(), ((PitchBendVoiceEvent) event2).getMsb());
		}
		if (event2 instanceof ControllerChangeVoiceEvent) {
			mobileEvent = new MobileControlChangeEvent(((ControllerChangeVoiceEvent) event2).getChannel(), ((ControllerChangeVoiceEvent) event2).getControllerNumber(), ((ControllerChangeVoiceEvent) event2).getControllerValue());
		}
		
		return mobileEvent;
	}
	protected Collection[] getHandyEventLists(Collection events, int size)
	{
		// write the events to the track, tallying the total time
		int time = 0;
		ArrayList[] lists = new ArrayList[size];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new ArrayList();
		}
		
		// last time that the channel was used
		int[] lastTimes = new int[size];
		Arrays.fill(lastTimes, 0);
		// Incoming durations are gaps from the previous event in the merged stream of all
		// channels. Here they become gaps from the previous event on the same channel, and each
		// event's duration is overwritten in place. For example, ch0 +10, ch1 +5, ch0 +3 gives
		// absolute times 10, 15 and 18, and stored gaps of 10, 15 and 8. Every event channel must
		// be below size.
		for (Iterator it = events.iterator(); it.hasNext(); ) {
			SMAFEvent event = (SMAFEvent) it.next();
			
			time += event.getDuration();
			int channel = event.getChannel();
			event.setDuration(time - lastTimes[channel]);
			lists[channel].add(event);
			lastTimes[channel] = time;
		}
		
		return lists;
	}
	private void convertPcmData(PolyRingtone ringtone, Options options)
	{
		PCMScore pcmScore = ringtone.getPcmScore();
		// A PCM chunk is added only when there are samples, and it is numbered track 0.
		if (!pcmScore.isEmpty()) {
			SMAFPCMTrack track = new SMAFPCMTrack();
			
			track.importSamples(pcmScore, ringtone.getScore().getPpqn(), ringtone.getScore().getTempo(), options);
			track.setTrackNumber((byte) 0);

			pcmChunks.add(track);
		}
	}

	// get the status of the SMAF tracks
	public boolean isSourceValid()
	{
		// A file with no tracks counts as valid.
		Iterator it = trackChunks.iterator();
		while (it.hasNext()) {
			SMAFTrack track = (SMAFTrack) it.next();
			
			if (!track.isSourceValid()) {
				return false;
			}
		}
		
		return true;
	}

	// returns the MA value of the SMAF file
	public int getMaVersion()
	{
		// Any optional data marks the file as MA3. convertFromRingtoneAsMobileNormal always sets
		// the ST tag, so its output reports 3. Handy-phone output leaves optionalData empty and
		// reports 1 or 2 from the track count and contents type.
		if (!optionalData.isEmpty()) {
			return 3;
		} else if ((trackChunks.size() > 1) || !pcmChunks.isEmpty()) {
			return 2;
		} else {
			byte contentsType = contentsInfo.getContentsType();
			if (contentsType == 1) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	// get all of the system exclusive messages
	public Vector getSystemExclusiveMessages(List events)
	{
		Vector ret = new Vector();
		
		for (int i = 0; i < events.size(); i++) {
			SMAFEvent event = (SMAFEvent) events.get(i);
			if (event instanceof MobileSysExEvent) {
				ret.add(event);
			}
		}
		
		return ret;
	}
	public Vector getSystemExclusiveMessages()
	{
		// The order is track setup, PCM setup, track data, then PCM data. The list is built fresh,
		// so adding to it does not touch the tracks.
		Vector sysExs = getSetupSystemExclusiveMessages();
		sysExs.addAll(getPCMSetupSystemExclusiveMessages());
		sysExs.addAll(getDataSystemExclusiveMessages());
		sysExs.addAll(getPCMDataSystemExclusiveMessages());
		
		return sysExs;
	}
	public Vector getPCMSetupSystemExclusiveMessages()
	{
		Vector ret = new Vector();
		
		for (int i = 0; i < pcmChunks.size(); i++) {
			ret.addAll(getSystemExclusiveMessages(((SMAFPCMTrack) pcmChunks.get(i)).setupData.getEvents()));
		}
		
		return ret;
	}
	public Vector getSetupSystemExclusiveMessages()
	{
		Vector ret = new Vector();
		
		for (int i =0 ; i < trackChunks.size(); i++) {
			ret.addAll(getSystemExclusiveMessages(((SMAFTrack) trackChunks.get(i)).setupData.getEvents()));
		}
		
		return ret;
	}
	public Vector getPCMDataSystemExclusiveMessages()
	{
		Vector ret = new Vector();
		
		for (int i = 0; i < pcmChunks.size(); i++) {
			ret.addAll(getSystemExclusiveMessages((List) ((SMAFPCMTrack) pcmChunks.get(i)).sequenceData.getEvents()));
		}
		
		return ret;
	}
	public Vector getDataSystemExclusiveMessages()
	{
		Vector ret = new Vector();
		
		for (int i =0 ; i < trackChunks.size(); i++) {
			ret.addAll(getSystemExclusiveMessages((List) ((SMAFTrack) trackChunks.get(i)).sequenceData.getEvents()));
		}
		
		return ret;
	}
	
	public Vector getTrackChunks()
	{
		// This is the live list, so changes to it affect later calls to convert().
		return trackChunks;
	}
	
	public Vector getPCMChunks()
	{
		return pcmChunks;
	}
}
