/*
 * Reads and writes MFi ringtones on top of the shared compact-media chunk model. parse checks four
 * magic bytes and a size field, then hands the rest of the stream to the inherited chunk parser,
 * which calls back into parseExtraEvent for extension events. createFromRingtone builds a new
 * file: it trims parts to the limit of the chosen version option, writes an optional ADPCM track
 * from the ringtone's PCM score, packs the note parts four per track, and writes the header only
 * after all tracks exist, because the header needs the final track count.
 */
package com.norvitra.rtcreator.sound.mfi;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.math.YamahaADPCMCodec;
import com.norvitra.rtcreator.sound.compact.CompactMediaFile;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileContentsChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileTrackChunk;
import com.norvitra.rtcreator.sound.compact.events.ADPCMHeaderEvent;
import com.norvitra.rtcreator.sound.compact.events.AssignEvent;
import com.norvitra.rtcreator.sound.compact.events.EndOfTrackEvent;
import com.norvitra.rtcreator.sound.compact.events.Event;
import com.norvitra.rtcreator.sound.compact.events.PronunciationEvent;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayInputStream;

/**
 *
 * MFi file.
 */

public class MFIFile extends CompactMediaFile 
{
	public MFIFile()
	{
		super();
	}
	
	public MFIFile(byte[] frByte) throws RingtoneParseException
	{
		super();
		parse(frByte);
	}
	
	public void parse(byte[] data) throws RingtoneParseException
	{
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		// The non-short-circuit | evaluates all four reads, so exactly four bytes are consumed
		// even when the first one already mismatches.
		if ( (is.read()!=0x6d)|(is.read()!=0x65)|(is.read()!=0x6c)|(is.read()!=0x6f) )
			throw new RingtoneParseException("Not MFi file!");
		// Big-endian 32-bit size; reading it also moves the stream past it, so header parsing
		// starts at the following byte.
		int fileSize=256*256*256*is.read()+256*256*is.read()+256*is.read()+is.read();
		parseHeaderAndTrackChunks(is);		
	}

	/**
	 * Parses an MFi extra event; only ADPCM data events produce a result.
	 */
	public Event parseExtraEvent(int time, byte[] data, int length)
	{
		Event result=null;
		// time is used as an offset into data, not as a timestamp; this check keeps every fixed
		// index up to 7+time inside the array.
		if (time < 0 || time > data.length - 8)
		{
			System.err.println("Invalid MFi extra event");
			return result;
		}
		// A wrong marker byte is only logged, and decoding continues.
		if (data[5+time]!=0x11) System.err.println("Invalid MFi extra event");
		// Byte 6+time selects the event class and byte 7+time the subtype; only class 0xF0 with
		// subtype 0x02 builds an event, and every other combination returns null.
		switch (data[6+time])
		{
		case (byte)0xF0:
			if (data[7+time]==0x01) {}
			if (data[7+time]==0x02)
			{
				// The payload is length-5 bytes starting at 10+time, so this keeps the copy inside
				// data; for example, length 9 copies data[10+time..13+time].
				if (length < 5 || length - 5 > data.length - 10 - time)
				{
					System.err.println("Invalid MFi extra event");
					break;
				}
				byte enj=data[9+time];
				byte[] bte=new byte[length-5];
				System.arraycopy(data,10+time, bte, 0, length-5);
				result=new ADPCMHeaderEvent(enj,bte);
			}
			break;
		case (byte)0xF1:
			if (data[7+time]==0x20) {}
			if (data[7+time]==0x01) {}
			break;
		case (byte)0xF2:
			if (data[7+time]==0x01) {}
			if (data[7+time]==0x04) {}
			if (data[7+time]==0x05) {}
			break;
		}
		return result;
	}
	
	public CompactMediaFile createFromRingtone(PolyRingtone rtc, Options opt)
	{
		CompactMediaFileContentsChunk contentsChunk;
		int tracksCount;
		CompactMediaFile mfi = new MFIFile();

		mfi.createHeader();
		contentsChunk = new CompactMediaFileContentsChunk();
		// Option names carry a leading space, matching the strings built in MFIFileHeader.
		if( opt.checked( " MFI20" ) )
		{
			if( rtc.getScore().getParts().size() > 16 )
			{
				rtc = (PolyRingtone) rtc.truncatePolyphonyLevel( 16 ).truncateParts( 16 );
			}
		}
		if( opt.checked( " MFI3X" ) )
		{
			if( rtc.getScore().getParts().size() > 32 )
			{
				rtc = (PolyRingtone) rtc.truncatePolyphonyLevel( 32 ).truncateParts( 32 );
			}
		}	
		Score rtcScore = rtc.getScore();	
		// Parts with no notes are removed in place from rtc's score; i-- re-checks the index that
		// the removal shifted down.
		for( int i = 0; i < rtcScore.getParts().size(); i++ )
		{
			if( rtcScore.getPart( i ).getNotes().isEmpty() )
			{
				rtcScore.getParts().remove( i );
				i--;
			}
		}	
		if( rtc.getPcmScore() != null )
		{
			// A PCM track is added only when both sample data and sample headers exist, and it is
			// added before the note tracks.
			if( rtc.getPcmScore().getSampleData().size() != 0 && rtc.getPcmScore().getSampleHeaders().size() != 0 )
			{
				CompactMediaFileTrackChunk track = new CompactMediaFileTrackChunk();
				mfi.convertPCMScore( rtc, track, opt );
				mfi.addTrackChunk( track );
			}
		}	
		// Each track chunk carries up to four parts: for example, 5 parts give ceil(1.25) = 2
		// tracks, holding parts 0–3 and 4.
		tracksCount = (int) Math.ceil( (double)rtcScore.getPartsCount() / 4.0 );
		int timebase = getTimeBaseIndex( rtcScore.getPpqn() );
		double ratio = (double)getTimebase( timebase ) / rtcScore.getPpqn();
		mfi.setPpqn( getTimebase( timebase ) );
		mfi.setTempo( rtcScore.getTempo() );	
		for( int i = 0; i < tracksCount; i++ )
		{
			CompactMediaFileTrackChunk tmpTrack = new CompactMediaFileTrackChunk();
			mfi.convertParts( rtcScore, tmpTrack, opt, 4 * i );
			mfi.addTrackChunk( tmpTrack );
		}	
		if( tracksCount != 0 ) contentsChunk.getMediaContents().add( CompactMediaFile.CONTENT_SONG );
		int len = 0;
		// The contents length is the sum of the entry byte lengths plus one separator between
		// entries: a single entry counts only its own bytes.
		for( int j = 0; j < contentsChunk.getMediaContents().size(); j++ )
		{
			len += ( (String) contentsChunk.getMediaContents().get( j ) ).getBytes().length;
			len++;
			if( j == contentsChunk.getMediaContents().size() - 1 )
				len -= 1;
		}
		contentsChunk.setLength( len );
		mfi.getHeader().addChunk( contentsChunk );
		mfi.getHeader().createHeader( opt, mfi.getTrackChunks().size() );
		return mfi;
		
	}
	
	/**
	 * Sets an MFi file header.
	 *
	 */
	public void createHeader()
	{
		setHeader( new MFIFileHeader() );
	}
	/**
	 * No processing is necessary for MFi.
	 */
	public PCMScore processPCMScore( PCMScore score ) {	return score;}
	
	public void convertPCMScore( PolyRingtone rington, CompactMediaFileTrackChunk track, Options opt )
	{
		PCMRingtone pcmRingtone = RingtoneUtils.getPCMRingtone( rington );
		// The wave is reduced to 16-bit mono before encoding, because only channel 0 is passed to
		// the codec.
		pcmRingtone.setWave( pcmRingtone.getWave().changeBitsPerSample( 16 ).changeChannels( 1 ) );
		pcmRingtone.setWave( prepareWave( pcmRingtone.getWave() ) );

		int samplingRateIndex;
		// prepareWave leaves the rate at 4000, 8000, or exactly 4000 Hz; the index is 0 for a 4000
		// Hz ringtone and 1 otherwise.
		if( pcmRingtone.getSamplingRate() == 4000 ) samplingRateIndex = 0;
		else samplingRateIndex = 1;
		
		//create adpcm wave
		YamahaADPCMCodec codec = new YamahaADPCMCodec();
		byte[] data = codec.encode( pcmRingtone.getWave().getChannel(0).getSamples() );

		ADPCMHeaderEvent adpcmHeaderEvent = null;
		// The ADPCM payload is capped at 65530 bytes, and anything beyond that is dropped.
		if( data.length > 65530 )
		{
			byte[] fixedData = new byte[65530];
			System.arraycopy( data, 0, fixedData, 0, fixedData.length );
			adpcmHeaderEvent = new ADPCMHeaderEvent( (byte)samplingRateIndex, fixedData );
		}
		else adpcmHeaderEvent = new ADPCMHeaderEvent( (byte)samplingRateIndex, data );
		
		adpcmHeaderEvent.setTime( 0 );
		track.getEvents().add( adpcmHeaderEvent );
		
		AssignEvent assignEvent = new AssignEvent();
		track.getEvents().add( assignEvent );
		
		int duration = 255; //in ticks
		// Playback time in microseconds, counting each ADPCM byte as two samples: 4000 bytes at
		// 8000 Hz give 8000 samples, or 1,000,000 µs.
		int totalDuration = (int)( 1000000L * ( adpcmHeaderEvent.getAdpcmData().length * 2 ) / pcmRingtone.getSamplingRate() );
		int totalNumTicks = RingtoneUtils.getTicksFromMicroseconds( totalDuration, rington.getScore().getTempo(), 
				rington.getScore().getPpqn() );
		
		int time = 1;
		// The sound is split into pronunciation events of at most 255 ticks. For 600 ticks the
		// durations are 255, 255 and 90, the times are 1, 255 and 509, and the end event falls at
		// 598, because each step advances by duration-1.
		for( int i = 0; i < totalNumTicks; i+=255 )
		{
			if( i + 255 > totalNumTicks ) duration = totalNumTicks - i;
			PronunciationEvent pronunciationEvent = new PronunciationEvent( duration );
			pronunciationEvent.setTime( time );
			track.getEvents().add( pronunciationEvent );
			time += duration - 1;
		}		
		EndOfTrackEvent endOfTrackEvent = new EndOfTrackEvent( time );
		track.getEvents().add( endOfTrackEvent );
	}
	
	/**
	 * Rates above 4000 other than 8000 are resampled to 8000, rates below 4000 are raised to 4000,
	 * and 4000 and 8000 pass through unchanged.
	 */
	public Wave prepareWave( Wave wave )
	{
		if( wave.getSamplingRate() > 4000 && wave.getSamplingRate() != 8000 )
		{
			return wave.resample( 8000 );
		}
		else if( wave.getSamplingRate() < 4000 )
		{
			return wave.resample( 4000 );
		}
		else return wave;
	}
	
}
