package com.norvitra.rtcreator.sound.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * ID3v2 tag: header and frames, at the start of an MP3 file.
 */
public class ID3TagSecondVersion {
	
	private ID3TagSecondVersionHeader header;
	private Vector frames = new Vector();
	
	public ID3TagSecondVersion(ID3TagSecondVersionHeader header) {
		this.header = header;
	}
	
	public ID3TagSecondVersionHeader getHeader() { return header; }
	
	public Vector getFrames() { return frames; }
	
	public void addFrame(ID3TagSecondVersionFrame frame) {
		frames.addElement(frame);
	}
	
	/**
	 * Returns the first frame with the given identifier or null
	 */
	public ID3TagSecondVersionFrame getFrame(String identifier) {
		for (int i = 0; i < frames.size(); i++) {
			ID3TagSecondVersionFrame frame = (ID3TagSecondVersionFrame) frames.elementAt(i);
			if (frame.getIdentifier().equals(identifier)) {
				return frame;
			}
		}
		return null;
	}
	
	/**
	 *	Tag
		
		Header        10 bytes
		Frames        frame header (10 bytes) and frame data each
		Footer        10 bytes, if the footer flag is set
	 * @throws IOException 
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < frames.size(); i++) {
			payload.write(((ID3TagSecondVersionFrame) frames.elementAt(i)).toByteArray());
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(header.toByteArray(payload.size()));
		buffer.write(payload.toByteArray());
		if (header.getFlags()[3]) {
			// the footer is the header with "3DI" in place of "ID3"
			byte[] footer = header.toByteArray(payload.size());
			footer[0] = '3';
			footer[1] = 'D';
			footer[2] = 'I';
			buffer.write(footer);
		}
		return buffer.toByteArray();
	}

}
