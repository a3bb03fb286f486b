/*
 * Encodes a note as the delta byte, a status byte built from channel and key, and the gate time.
 * When writeValue is 4, a further byte joins the halved velocity with a two-bit octave shift.
 * getNoteStatus and getOctShift share the same four key ranges, so the status and shift bytes
 * together tell which octave band a key came from.
 */
package com.norvitra.rtcreator.sound.compact.events;

import com.norvitra.common.io.BitArrayOutputStream;

import java.io.IOException;

public class NoteEvent extends ChannelEvent {

	private byte writeValue;
	private byte keyNumber;
	private int gateTime;
	private byte velocity;
	private byte octaveShift;
	
	public NoteEvent() {
		super();
	}
	
	public NoteEvent(byte writeValue, byte channel, byte keyNumber, int gateTime, byte velocity, byte octaveShift) {
		this.writeValue = writeValue;
		setChannel(channel);
		this.keyNumber = keyNumber;
		this.gateTime = gateTime;
		this.velocity = velocity;
		this.octaveShift = octaveShift;
	}
	
	/**
	 * Leaves octaveShift at 0 and, like the other constructor, leaves time at 0 until setTime is
	 * called.
	 */
	public NoteEvent(byte writeValue, byte channel, byte keyNumber, int gateTime, byte velocity) {
		this.writeValue = writeValue;
		setChannel(channel);
		this.keyNumber = keyNumber;
		this.gateTime = gateTime;
		this.velocity = velocity;
	}
	
	public String toString() {
		return new String("Note Event - Time : " + this.getTime() + " Write Value: " + this.getWriteValue() + " Channel: " + this.getChannel()
				+ " Key: " + this.getKeyNumber() + " Gate Time: " + this.getGateTime() + " Velocity: " + this.getVelocity() + " Octave Shift: "
				+ this.getOctaveShift());
	}
	
	public byte[] getBytes(int runningOffset) {
		try {
			BitArrayOutputStream bitOut = new BitArrayOutputStream();
			
			bitOut.write(runningOffset); //delta time
			bitOut.write(getNoteStatus());
			bitOut.write(gateTime);
			
			// Key 40 with velocity 100 gives 50 * 4 + 3 = 203; any other writeValue omits this
			// byte.
			if (writeValue == 4) {
				bitOut.write((velocity / 2) * 4 + getOctShift());
			}
						
			return bitOut.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new byte [0];
	}

	/**
	 * @return the gateTime
	 */
	public int getGateTime() {
		return gateTime;
	}

	/**
	 * @return the keyNumber
	 */
	public byte getKeyNumber() {
		return keyNumber;
	}

	/**
	 * @return the octaveShift
	 */
	public byte getOctaveShift() {
		return octaveShift;
	}

	/**
	 * @return the velocity
	 */
	public byte getVelocity() {
		return velocity;
	}

	/**
	 * @return the writeValue
	 */
	public byte getWriteValue() {
		return writeValue;
	}
	
	private int getNoteStatus() {
		// Channel 1 starts at 0 and channel 2 at 64, so the channel sits in the upper bits above
		// the key part.
		int noteStatus = ((getChannel() * 64) - 64);
		
		// The first three ranges are shifted so their lowest key lands on 64: keys 21, 33 and 45
		// all give 64, and key 60 gives 79. Keys 108–119 give 115–126, and a key outside 21–119
		// adds nothing.
		if (keyNumber > 20 && keyNumber < 33) {
			noteStatus = noteStatus + keyNumber + 43;
		}
		if (keyNumber > 32 && keyNumber < 45) {
			noteStatus = noteStatus + keyNumber + 31;
		}
		if (keyNumber > 44 && keyNumber < 108) {
			noteStatus = noteStatus + keyNumber + 19;
		}
		if (keyNumber > 107 && keyNumber < 120) {
			noteStatus = noteStatus + keyNumber + 7;
		}
		
		return noteStatus;
	}
	
	private int getOctShift() {
		// Tells apart keys whose status offsets overlap: 21–32 give 2, 33–44 give 3 and 108–119
		// give 1, while 45–107 and any other key give 0.
		if (keyNumber > 20 && keyNumber < 33) {
			return 2;
		}
		if (keyNumber > 32 && keyNumber < 45) {
			return 3;
		}
		if (keyNumber > 44 && keyNumber < 108) {
			return 0;
		}
		if (keyNumber > 107 && keyNumber < 120) {
			return 1;
		}
		
		return 0;
	}

	/**
	 * @param gateTime the gateTime to set
	 */
	public void setGateTime(int gateTime) {
		this.gateTime = gateTime;
	}
}
