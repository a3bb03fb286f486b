/*
 * Reads wave files with format tag 85 by passing the raw data chunk to MP3Parser and adopting the
 * wave it parses; no format-specific fields are read and no fact chunk is added.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.codecs.MP3Parser;
import com.norvitra.rtcreator.sound.riff.RIFFChunk;

import java.io.DataInputStream;
import java.io.IOException;

public class MPEGLayer3WaveFile extends WaveFile {
	public int getFormatTag() {
		return 85;
	}

	protected void convertSpecificData(PCMRingtone ringtone) throws RingtoneParseException {
		final MP3Parser mp3Parser = new MP3Parser();
		// The parser's result is cast to PCMRingtone, so it must return one.
		final PCMRingtone parsed = (PCMRingtone) mp3Parser.parse(this.data);
		ringtone.setWave(parsed.getWave());
	}

	protected void addFactChunk(RIFFChunk riffChunk) {
	}

	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		return null;
	}

	public void parseSpecificFormatData(DataInputStream dataInputStream) throws IOException {
	}
}
