package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.riff.Chunk;
import com.norvitra.rtcreator.sound.riff.FourCC;
import com.norvitra.rtcreator.sound.riff.ListChunk;
import com.norvitra.rtcreator.sound.riff.ParentChunk;
import com.norvitra.rtcreator.sound.riff.Parser;
import com.norvitra.rtcreator.sound.riff.SimpleHandler;

public class RMIDParser implements RingtoneParser {

	private long FOURCC_DATA;
	private long FOURCC_INFO;
	private long FOURCC_INAM;
	private long FOURCC_ICOP;
	private long FOURCC_IART;
	
	public RMIDParser() {
		super();
		
		FOURCC_DATA = FourCC.getFourCC('d','a','t','a');
		FOURCC_INFO = FourCC.getFourCC('I','N','F','O');
		FOURCC_INAM = FourCC.getFourCC('I','N','A','M');
		FOURCC_ICOP = FourCC.getFourCC('I','C','O','P');
		FOURCC_IART = FourCC.getFourCC('I','A','R','T');
	}
	
	public Ringtone parse(byte[] theMessage) throws RingtoneParseException {
		Chunk root;
		// The handler turns any parser exception into a RingtoneParseException, which propagates
		// out of parser.parse.
		SimpleHandler handler = new SimpleHandler() {
			public void exception(Exception e) {
				throw new RingtoneParseException(e.getMessage());
			}
		};
		
		Parser parser = new Parser(handler);
		parser.parse(theMessage);
		
		root = handler.getRootChunk();
		if (root instanceof ParentChunk) {
			ParentChunk parent = (ParentChunk)root;
			if (parent.getSubChunksCount() > 0) {
				Chunk child = parent.getSubChunk(0);
				// Order matters: a data chunk in any position but the first is rejected.
				if (child.getId().getFourCC() == FOURCC_DATA) {
					byte[] data = child.getData();
					Ringtone ring = new SPMIDIParser().parse(data);
					// Only LIST chunks after the data chunk are examined; other chunk types are
					// skipped.
					for (int i = 1; i < parent.getSubChunksCount(); i++) {
						if (parent.getSubChunk(i).getId().getFourCC() == FourCC.FOURCC_LIST)
							parseInfoChunk(parent.getSubChunk(i), ring);
					}
					return ring;
				} else {
					throw new RingtoneParseException("MIDI data chunk should go the first");
				}
				
			} else {
				throw new RingtoneParseException("No MIDI data chunk found");
			}
		} else {
			throw new RingtoneParseException("Wrong RIFF header");
		}
	}
	
	/**
	 * Copies INAM, ICOP and IART text into the ringtone using the platform charset. A later
	 * duplicate chunk overwrites an earlier one, and LIST chunks of other types are ignored.
	 */
	private void parseInfoChunk(Chunk inChunk, Ringtone ring) throws RingtoneParseException {
		if (inChunk instanceof ListChunk) {
			ListChunk listChunk = (ListChunk)inChunk;
			if (listChunk.getListType().getFourCC() == FOURCC_INFO) {

				for (int i = 0; i < listChunk.getSubChunksCount(); i++) {
					Chunk infoChunk = listChunk.getSubChunk(i);
					if (infoChunk.getId().getFourCC() == FOURCC_INAM) {
						ring.setSongName(new String(infoChunk.getData()));
					} else if (infoChunk.getId().getFourCC() == FOURCC_ICOP) {
						ring.setCopyright(new String(infoChunk.getData()));
					} else if (infoChunk.getId().getFourCC() == FOURCC_IART) {
						ring.setSongComposer(new String(infoChunk.getData()));
					}
				}
			}
		} else {
			// A chunk with the LIST id that the RIFF parser did not build as a ListChunk is
			// rejected.
			throw new RingtoneParseException("Malformed INFO chunk");
		}
	}

	public boolean accepts(byte[] theFileContents) {
		// Needs more than 12 bytes, with RIFF at the start and RMID compared at offset 8, the form
		// type after the 4-byte size.
		return ((theFileContents.length > 12) &&
				(NumericUtils.arraysMatch(theFileContents, "RIFF".getBytes()))
				&& (NumericUtils.arraysMatch(theFileContents, "RMID".getBytes(),8)));
	}

	public String getFormatInfo(byte[] data) {
		return "MIDI RIFF";
	}

}
