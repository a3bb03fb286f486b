/*
 * Records a jump to the start of the data or to a loop point, with a jump number and a loop count.
 * After a whole delta byte, these are written through the bit-level writeBits calls of
 * BitArrayOutputStream.
 */
package com.norvitra.rtcreator.sound.compact.events;

import com.norvitra.common.io.BitArrayOutputStream;

import java.io.IOException;

public class JumpEvent extends Event {

	private byte point; // 0: beginning of the midi; 1: loop point
	private byte jumpID; // jump designation number (0 - 0x7f)
	private byte numberOfLoops; // 0 = infinite number of loops, otherwise 1..7
	
	/**
	 * Time is not set here and stays 0 until setTime is called.
	 */
	public JumpEvent(byte point, byte jumpID, byte numberOfLoops) {
		this.point = point;
		this.jumpID = jumpID;
		this.numberOfLoops = numberOfLoops;
	}
	
	public String toString() {
		return new String("[JumpEvent - Time: " + this.getTime() + " Point: " + this.getPoint() + " Jump ID: " + this.getJumpID() + " Number of loops: " + this.getNumberOfLoops() + " ]");
	}
	
	public byte[] getBytes(int runningOffset) {
		try {
			BitArrayOutputStream bitOut = new BitArrayOutputStream();
			
			// The delta byte is written whole before the three bit fields, which follow in the
			// order point, jump number, loop count.
			bitOut.write(runningOffset);
			bitOut.writeBits(point, 0, 1);
			bitOut.writeBits(jumpID, 0, 1);
			bitOut.writeBits(numberOfLoops, 0, 3);
			
			return bitOut.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new byte [0];
	}

	/**
	 * @return the jumpID
	 */
	public byte getJumpID() {
		return jumpID;
	}

	/**
	 * @return the numberOfLoops
	 */
	public byte getNumberOfLoops() {
		return numberOfLoops;
	}

	/**
	 * @return the point
	 */
	public byte getPoint() {
		return point;
	}
}
