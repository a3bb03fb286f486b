/*
 * Reads and builds CMX ringtone files on top of the shared compact-media file support. Parsing
 * reads a four-byte tag and a big-endian size, then hands the rest of the stream to the inherited
 * header and track-chunk parser. Building from a PolyRingtone first merges the drum parts and
 * trims parts to the limits of the chosen CMX level. It then encodes any PCM samples as wave
 * events on one track chunk, and the notes on one track chunk per group of up to four parts. Last,
 * it records the content names and finishes the header with the track count. transformPCMScore and
 * prepareWave shape the samples, and importSamples splits them into packets.
 */
package com.norvitra.rtcreator.sound.cmx;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.SampleHeader;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.sound.compact.CompactMediaFile;
import com.norvitra.rtcreator.sound.compact.CompactMediaFileSampleData;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileContentsChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileTrackChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileWaveChunk;
import com.norvitra.rtcreator.sound.compact.events.EndOfTrackEvent;
import com.norvitra.rtcreator.sound.compact.events.Event;
import com.norvitra.rtcreator.sound.compact.events.EventEnvelope;
import com.norvitra.rtcreator.sound.compact.events.WaveExtensibleInfoEvent;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Compact Media Extensions (CMX) file
 * contains resources and methods related to CMX file format
 *
 */
public class CMXFile extends CompactMediaFile {

	/**
	 * Creates an empty CMX file
	 */
	public CMXFile() {
		super();
	}
	
	/**
	 * Used for loading existing CMX file
	 * @param fileBytes bytes of the CMX file
	 */
	public CMXFile(byte[] fileBytes) throws RingtoneParseException {
		super();
		// Parsing starts right away, so a malformed byte array surfaces as RingtoneParseException
		// from the constructor.
		this.parse(fileBytes);
	}
	
	/* (non-Javadoc)
	 * @see com.norvitra.rtcreator.sound.compact.CompactMediaFile#parse(byte[])
	 */
	public void parse(byte[] fileBytes) throws RingtoneParseException {
		ByteArrayInputStream stream = new ByteArrayInputStream(fileBytes);

		// These reads consume the four tag bytes, which leaves the stream positioned at the size
		// field.
		if (stream.read() != 0x63 | // c
				stream.read() != 0x6D | // m
				stream.read() != 0x69 | // i
				stream.read() != 0x64 | // d
				false)
			;
			
		// The size is big-endian: bytes 0x00 0x00 0x01 0x20 give 256 + 32 = 288.
		int fileSize = stream.read() * 256 * 256 * 256		// file size
						+ stream.read() * 256 * 256
						+ stream.read() * 256
						+ stream.read();
		
		// The stream now sits just past the 8-byte preamble, where the header and track chunks
		// begin.
		this.parseHeaderAndTrackChunks(stream);
		
	}
	
	/**
	 * This is the hook for meta types the shared parser doesn't handle; CMX defines none, so it
	 * logs and returns null.
	 */
	public Event parseExtraEvent(int metaType, byte[] buffer, int offset) {
		System.err.println("Unknown event occurs in CMX file");
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.norvitra.rtcreator.sound.compact.CompactMediaFile#createFromRingtone(com.norvitra.rtcreator.PolyRingtone, com.norvitra.rtcreator.Options)
	 */
	public CompactMediaFile createFromRingtone(PolyRingtone ringtone, Options options) {
		
		// The merge changes the caller's ringtone before any truncation, so all channel-9 notes
		// count as a single part against the part limits below.
		this.mergeDrumsParts(ringtone);
		// The result is a new CMXFile, not this instance; this instance only performs the drum
		// merge.
		CompactMediaFile cmxFile = new CMXFile();
		cmxFile.createHeader();

		CompactMediaFileContentsChunk contentsChunk = new CompactMediaFileContentsChunk();
		
		// The CMX 1.0 option caps both polyphony and the number of parts at 3.
		if (options.checked(" CMX1X") 	// CMX1.0
				&& ringtone.getScore().getParts().size() > 3) {
			ringtone = (PolyRingtone) ringtone.truncatePolyphonyLevel(3).
						truncateParts(3);
		}
		
		// When the ringtone carries PCM samples, more than 12 parts are cut to 12 whatever version
		// is selected.
		if (ringtone.getPcmScore() != null
				&& ringtone.getPcmScore().getSampleData().size() != 0
				&& ringtone.getPcmScore().getSampleHeaders().size() != 0
				&& ringtone.getScore().getParts().size() > 12) {
			
			ringtone = (PolyRingtone) ringtone.truncatePolyphonyLevel(12).
					truncateParts(12);
		}
		
		// The score is read again because truncation may have returned a different ringtone
		// object.
		Score score = ringtone.getScore();
		
		// remove all empty parts
		for (int i = 0; i < score.getParts().size(); i++){
			if (score.getPart(i).getNotes().isEmpty()){
				// Decrementing i after a removal makes the part shifted into index i get checked
				// as well.
				score.getParts().remove(i);
				i--;
			}
		}
		// Each track chunk carries four parts: 5 parts give ceil(1.25) = 2 tracks, and 0 parts
		// give 0 tracks and no song content entry.
		int tracksCount = (int) Math.ceil((double) score.getPartsCount()/4);
		
		
		// The output PPQN is the timebase chosen for the score's PPQN, not the score's own value.
		int timeBaseIndex = getTimeBaseIndex(score.getPpqn());			
		// scale PPQN
		double timebaseScale = (double) getTimebase(timeBaseIndex) / (double) score.getPpqn();

		
		cmxFile.setPpqn(getTimebase(timeBaseIndex));
		cmxFile.setTempo(score.getTempo());
		
		CompactMediaFileTrackChunk trackChunk;
		
		//Encoding of PCMScore
		if (!(options.checked(" CMX2X") ||    // not CMX2.0 or CMX1.0
				options.checked(" CMX1X"))	
				&& ringtone.getPcmScore()!= null
				&& ringtone.getPcmScore().getSampleData().size()!=0
				&& ringtone.getPcmScore().getSampleHeaders().size()!=0){  //there is WAVE content
			trackChunk = new CompactMediaFileTrackChunk();
			cmxFile.convertPCMScore(ringtone, trackChunk, options);
			cmxFile.addTrackChunk(trackChunk);
			
			contentsChunk.getMediaContents().add(CONTENT_WAVE);
			CompactMediaFileWaveChunk waveChunk = null;
			// When both codec options are checked, the later QCELP-13K assignment wins.
			if (options.checked(" IMA-ADPCM")) {	//IMA-ADPCM
				waveChunk = new CompactMediaFileWaveChunk((byte) 0);
			}
			if (options.checked(" QCELP-13K")) {	//QCELP-13K
				waveChunk = new CompactMediaFileWaveChunk((byte) 1);
			}
			cmxFile.getHeader().addChunk(waveChunk);
		}
		
		//Encoding of notes
		for (int i = 0; i < tracksCount; i++) {
			
			trackChunk = new CompactMediaFileTrackChunk();
			// i*4 is the first part index for this track, so track 1 starts at part 4.
			cmxFile.convertParts(score,  trackChunk, options, i*4);
			cmxFile.addTrackChunk(trackChunk);
		}
		
		if (tracksCount != 0) {
			contentsChunk.getMediaContents().add(CONTENT_SONG);
		}
		// Length of the contents names separated by single null bytes
		int xmfFilelength = 0;
		
		// Content names are joined by single separator bytes, so the last name adds none. Two
		// names of 4 bytes each give 5 + 5 - 1 = 9.
		for (int i = 0; i < contentsChunk.getMediaContents().size(); i++) {
			xmfFilelength = 
				xmfFilelength 
								+ ((String) (contentsChunk.getMediaContents().get(i))).getBytes().length
								+ 1;
								
			if (i == contentsChunk.getMediaContents().size() - 1) {
				xmfFilelength = xmfFilelength - 1;
			}
		}
		
		contentsChunk.setLength(xmfFilelength);		
		cmxFile.getHeader().addChunk(contentsChunk);		
		
		// The header is finished last because it needs the final count of track chunks, including
		// the wave track.
		cmxFile.getHeader().createHeader(options, cmxFile.getTrackChunks().size());	
		
		return cmxFile;
	}


	/**
	 * Creates CMX Header
	 */
	public void createHeader() {
		this.setHeader(new CMXFileHeader());
	}
	

	/**
	 * Merges all drum parts (channel 9) into the first one and moves it after the other parts
	 * @param ringtone
	 */
	public void mergeDrumsParts(PolyRingtone ringtone) {
		// Only the first channel-9 part survives. Every later drum part is merged into it, and
		// every later non-drum part is kept in order; the drum part is then appended and the loop
		// stops. Channels [0, 9, 1, 9] become [0, 1, 9]. Without any channel-9 part, the list is
		// rebuilt unchanged.
		Part part;
		Vector parts = new Vector();
		
		for (int i = 0; i < ringtone.getScore().getPartsCount(); i++) {
			part = (Part) ringtone.getScore().getParts().get(i);
			
			if (part.getChannel() == 9) {
				for (int j = i + 1; j < ringtone.getScore().getPartsCount(); j++) {
					Part next = (Part) ringtone.getScore().getParts().get(j);
					
					if (next.getChannel() == 9) {
						part.mergeWith(next);	// Merge drum parts
					} else {
						parts.add(next);		// Non drum part
					}
				}
				parts.add(part);
				break;
			}
			parts.add(part);
		}
		ringtone.getScore().setParts(parts);
	}	
	
	/* (non-Javadoc)
	 * @see com.norvitra.rtcreator.sound.compact.CompactMediaFile#processPCMScore(com.norvitra.rtcreator.PCMScore)
	 */
	public PCMScore processPCMScore(PCMScore pcmScore) {
		PCMScore tmpPcmScore = null;
		
		tmpPcmScore = this.transformPCMScore(pcmScore);
		return tmpPcmScore;
	}
	
	/**
	 * Glues identical waves and closes short gaps between adjacent samples of the same wave group
	 * @param aPcmScore
	 * @return PCMScore
	 */
	public PCMScore transformPCMScore(PCMScore aPcmScore) {
		PCMScore pcmScore = new PCMScore();
		
		PCMScore gluedPCMScore = this.glueWaves(aPcmScore);			 //Glue identical waves
		
		// Each header is compared with the next. Wave IDs that give the same result when divided
		// by 100 count as one wave group.
		for (int i = 0; i < gluedPCMScore.getSampleHeaders().size() - 1; i++) {
			SampleHeader firstHeader = (SampleHeader) gluedPCMScore.getSampleHeaders().get(i);
			SampleHeader secondHeader = (SampleHeader) gluedPCMScore.getSampleHeaders().get(i + 1);					
			
			// The gap is measured from the end of the first sample (offset + gate time) to the
			// start of the second, and only gaps of 1 to 3 ticks are closed. With the first at
			// offset 100 and gate time 50 and the second at 152, the delta is 2.
			if ((((CompactMediaFileSampleData)gluedPCMScore.getSampleData()
					.get(firstHeader.getDataId())).getWaveID()/100
					==
					((CompactMediaFileSampleData)gluedPCMScore.getSampleData()
							.get(secondHeader.getDataId())).getWaveID()/100
					) && 
					(secondHeader.getOffset() - (firstHeader.getOffset() + firstHeader.getGateTime()) > 0)
					&& (secondHeader.getOffset() - (firstHeader.getOffset() + firstHeader.getGateTime()) < 4)
					){
					
			 	int delta = secondHeader.getOffset() - (firstHeader.getOffset() + firstHeader.getGateTime());
			 	// The second header and every later header move back by delta, which keeps their
			 	// spacing to each other.
			 	for (int j = i+1; j < gluedPCMScore.getSampleHeaders().size(); j++) {
			 		((SampleHeader) gluedPCMScore.getSampleHeaders().get(j)).setOffset(((SampleHeader) gluedPCMScore.getSampleHeaders().get(j)).getOffset() - delta);
				}
					
			}
		}
		
		pcmScore.setSampleHeaders(gluedPCMScore.getSampleHeaders());

	    for (int i = 0; i < gluedPCMScore.getSampleData().size(); i++) {
	    	// The result holds the plain waves taken out of the glued sample data, in the same
	    	// order, so the header data IDs still index them.
	    	pcmScore.addSampleData(((CompactMediaFileSampleData)gluedPCMScore.getSampleData().get(i)).getWave());
		}
	    
		return pcmScore;
	}
	
	/**
	 * Converts PCM score of the ringtone into wave events of the track chunk
	 * @param ringtone
	 * @param trackChunk
	 * @param options
	 */
	public void convertPCMScore(PolyRingtone ringtone, CompactMediaFileTrackChunk trackChunk, Options options) {
		// Sort sample headers by offset
		Collections.sort(ringtone.getPcmScore().getSampleHeaders(), new Comparator() {
			// The sort runs in place on the ringtone's own list, so the last header, used for the
			// end-of-track time, is the one that starts latest.
			public int compare(Object obj1, Object obj2) {
				if ((obj1 instanceof SampleHeader) && (obj2 instanceof SampleHeader)) {
					return ((SampleHeader) obj1).getOffset() - ((SampleHeader) obj2).getOffset();
				}
				return 0;
			}
		});
		
		// The table maps "dataId#gateTime" keys to wave IDs, and importSamples reads them back.
		Hashtable sampleHeadersTable = createSampleHeadersTable(ringtone.getPcmScore().getSampleHeaders());
		
		// Length of a wave packet (half a second) in ticks
		int packetTicks = RingtoneUtils.getTicksFromMicroseconds(500000, ringtone.getScore().getTempo(),
				ringtone.getScore().getPpqn());
		
		// Envelopes pair each event with its absolute tick, so events from all headers can be
		// merged and sorted before they receive their times.
		Vector envelopes = new Vector();
		
		for (int i = 0; i < ringtone.getPcmScore().getSampleHeaders().size(); i++) {
			SampleHeader sampleHeader = (SampleHeader) ringtone.getPcmScore().getSampleHeaders().get(i);
			// Every sample is converted to 16-bit mono before it is split into packets.
			Wave wave = ((Wave) ringtone.getPcmScore().getSampleData().get(sampleHeader.getDataId()))
					.changeBitsPerSample(16).changeChannels(1);
			
			if (options.checked(" IMA-ADPCM")) {
				wave = prepareWave(wave);
			}
			// Whether this header was already processed, as judged against the earlier headers,
			// decides wave mode 2 in importSamples.
			envelopes.addAll(importSamples(wave, options, sampleHeader, packetTicks, sampleHeadersTable,
					isSampleHeaderProcessed(sampleHeader, ringtone.getPcmScore().getSampleHeaders(), i),
					ringtone.getScore().getTempo(), ringtone.getScore().getPpqn()));
		}
		
		// Sort events by time
		Collections.sort(envelopes, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				if ((obj1 instanceof EventEnvelope) && (obj2 instanceof EventEnvelope)) {
					return ((EventEnvelope) obj1).getTime() - ((EventEnvelope) obj2).getTime();
				}
				return 0;
			}
		});
		
		for (int i = 0; i < envelopes.size(); i++) {
			WaveExtensibleInfoEvent waveEvent = (WaveExtensibleInfoEvent) ((EventEnvelope) envelopes.get(i)).getEvent();
			waveEvent.setTime(((EventEnvelope) envelopes.get(i)).getTime());
			trackChunk.getEvents().add(waveEvent);
		}
		
		// The first wave event has no previous packet
		int firstWaveIndex = 0;
		// The first wave event has no back link, and a start at tick 0 is moved to tick 1.
		for (int i = 0; i < trackChunk.getEvents().size(); i++) {
			if (trackChunk.getEvents().get(i) instanceof WaveExtensibleInfoEvent) {
				firstWaveIndex = i;
				WaveExtensibleInfoEvent firstEvent = (WaveExtensibleInfoEvent) trackChunk.getEvents().get(i);
				firstEvent.setPacketOffset(0);
				firstEvent.setPreviousFlag((byte) 0);
				if (firstEvent.getTime() == 0) {
					firstEvent.setTime(1);
				}
				break;
			}
		}
		
		// Link each wave event to the next packet of the same channel
		for (int i = firstWaveIndex; i < trackChunk.getEvents().size(); i++) {
			Event event = (Event) trackChunk.getEvents().get(i);
			
			if (event instanceof WaveExtensibleInfoEvent) {
				// packetOffset starts at this event's encoded size and adds the size of each event
				// in between. This gives the byte distance to the next packet on the same channel
				// and channel ID; mode-2 events are never chosen as the target.
				int packetOffset = event.getBytes(0).length;
				
				for (int j = i + 1; j < trackChunk.getEvents().size(); j++) {
					Event nextEvent = (Event) trackChunk.getEvents().get(j);
					
					if (nextEvent instanceof WaveExtensibleInfoEvent
							&& ((WaveExtensibleInfoEvent) event).getChannel() == ((WaveExtensibleInfoEvent) nextEvent).getChannel()
							&& ((WaveExtensibleInfoEvent) event).getChannelID() == ((WaveExtensibleInfoEvent) nextEvent).getChannelID()
							&& ((WaveExtensibleInfoEvent) nextEvent).getWaveMode() != 2) {
						((WaveExtensibleInfoEvent) event).setPacketOffset(packetOffset);
						((WaveExtensibleInfoEvent) nextEvent).setPreviousFlag((byte) 1);
						break;
					}
					packetOffset += nextEvent.getBytes(0).length;
				}
			}
		}
		
		SampleHeader lastHeader = (SampleHeader) ringtone.getPcmScore().getSampleHeaders()
				.get(ringtone.getPcmScore().getSampleHeaders().size() - 1);
		// The track ends at the end of the latest-starting sample.
		trackChunk.getEvents().add(new EndOfTrackEvent(lastHeader.getOffset() + lastHeader.getGateTime()));
	}
	
	/**
	 * Splits the wave of a sample header into packets and creates wave events for them
	 * @return Vector of EventEnvelope
	 */
	private Vector importSamples(Wave wave, Options options, SampleHeader sampleHeader, int packetTicks,
			Hashtable sampleHeadersTable, boolean processed, int tempo, int ppqn) {
		// In mode 2 a single event is emitted (the first packet, or the tail if no full packet
		// fits). In mode 1 every packet becomes an event.
		Vector envelopes = new Vector();
		int waveId = Integer.parseInt((String) sampleHeadersTable.get(new StringBuffer()
				.append(sampleHeader.getDataId()).append("#").append(sampleHeader.getGateTime()).toString()));
		int waveMode = processed ? 2 : 1;
		int gateTime = sampleHeader.getGateTime();
		int samplePosition = 0;
		boolean singleEventAdded = false;
		int timeOffset = 0;
		// By default a packet holds half a second of samples.
		int packetSamples = wave.getSamplingRate() / 2;
		
		// For IMA-ADPCM, the packet is rounded down to whole blocks of 2*(blockSize-4)+1 samples.
		// At 8000 Hz each block holds 505 samples, and floor(4000/505) = 7 gives 3535 samples;
		// packetTicks is then recomputed from that duration.
		if (options.checked(" IMA-ADPCM")) {
			int blockSize = 256;
			if (wave.getSamplingRate() == 32000) {
				blockSize = 512;
			}
			// Packet length is a whole number of ADPCM blocks
			packetSamples = (int) Math.floor(0.5 * wave.getSamplingRate() / (2 * (blockSize - 4) + 1))
					* (2 * (blockSize - 4) + 1);
			packetTicks = RingtoneUtils.getTicksFromMicroseconds(
					(int) (1000000L * packetSamples / wave.getSamplingRate()), tempo, ppqn);
		}
		
		// Full packets are cut while more than one packet of gate time remains and the wave still
		// has more than one packet of samples left.
		while (gateTime > packetTicks) {
			if (samplePosition + packetSamples >= wave.getChannel(0).getSamples().length) {
				break;
			}
			Wave packet = (Wave) wave.clone();
			int[] samples = new int[packetSamples];
			System.arraycopy(wave.getChannel(0).getSamples(), samplePosition, samples, 0, packetSamples);
			packet.getChannel(0).setSamples(samples);
			samplePosition += packetSamples;
			
			WaveExtensibleInfoEvent waveEvent = getWaveEvent(packet, sampleHeader, options, waveMode, waveId, timeOffset);
			if (!singleEventAdded) {
				// Each event is placed at the header's offset plus the ticks already consumed by
				// earlier packets.
				envelopes.add(new EventEnvelope(waveEvent, sampleHeader.getOffset() + timeOffset));
				if (waveMode == 2) {
					singleEventAdded = true;
				}
			}
			
			gateTime -= packetTicks;
			if (gateTime > packetTicks) {
				timeOffset += packetTicks;
			} else {
				timeOffset += packetTicks;
			}
		}
		
		// Remaining part of the wave
		int remainingSamples = (int) ((long) RingtoneUtils.getMicrosecondsFromTicks(gateTime, tempo, ppqn)
				* wave.getSamplingRate() / 1000000L);
		Wave lastPacket = (Wave) wave.clone();
		int[] samples = new int[remainingSamples];
		
		// When the wave ends early, the tail keeps zeros after the copied samples, because new int
		// arrays start zero-filled.
		if (samplePosition + remainingSamples > wave.getChannel(0).getSamples().length) {
			System.arraycopy(wave.getChannel(0).getSamples(), samplePosition, samples, 0,
					wave.getChannel(0).getSamples().length - samplePosition);
		} else {
			System.arraycopy(wave.getChannel(0).getSamples(), samplePosition, samples, 0, remainingSamples);
		}
		lastPacket.getChannel(0).setSamples(samples);
		
		WaveExtensibleInfoEvent waveEvent = getWaveEvent(lastPacket, sampleHeader, options, waveMode, waveId, timeOffset);
		if (!singleEventAdded) {
			envelopes.add(new EventEnvelope(waveEvent, sampleHeader.getOffset() + timeOffset));
		}
		return envelopes;
	}
	
	/**
	 * Resamples the wave to 8000, 16000 or 32000 Hz
	 * @param wave
	 * @return resampled wave
	 */
	public Wave prepareWave(Wave wave) {
		// Rates are moved to the next supported rate: 11025 Hz becomes 16000, 22050 and 44100 Hz
		// both become 32000, and exactly 8000, 16000 or 32000 Hz pass through unchanged.
		if (wave.getSamplingRate() < 8000) {
			return wave.resample(8000);
		}
		if (wave.getSamplingRate() > 8000 && wave.getSamplingRate() < 16000) {
			return wave.resample(16000);
		}
		if (wave.getSamplingRate() > 16000 && wave.getSamplingRate() != 32000) {
			return wave.resample(32000);
		}
		return wave;
	}

}
