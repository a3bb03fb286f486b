package com.norvitra.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements bit access OutputStream. 
 * 
 * 
 */
public class BitArrayOutputStream extends OutputStream {
	private ByteArrayOutputStream buffer;
	/**
	 * Collects bits until a full byte is ready. lastByteIndex is the next bit to fill; 7 is the
	 * highest bit and means no pending bits.
	 */
	private byte lastByte;
	private byte lastByteIndex;
	
	public BitArrayOutputStream() {
		lastByteIndex = 7;
		buffer = new ByteArrayOutputStream();
		lastByte = 0;
		lastByteIndex = 7;
	}
	
	/**
	 * Writes the specified byte to this output stream. The general
	 * contract for <code>write</code> is that one byte is written
	 * to the output stream. The byte to be written is the eight
	 * low-order bits of the argument <code>b</code>. The 24
	 * high-order bits of <code>b</code> are ignored.
	 *
	 * @param      b   the <code>byte</code>.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.ByteArrayOutputStream#write(int)
	 */
	public synchronized void write(int b) throws IOException {
		// Writes the low 8 bits of b at the current bit position, which need not be byte-aligned.
		writeBits(b, 0, 7);
	}
	
	/** 
	 * Writes int2label to this output stream starting from startBit and ending with endBit. 
	 * 
	 * @param int2label - int ectect to write
	 * @param startBit - start bit in int2label to write
	 * @param endBit - end bit in int2label to write
	 */
	public synchronized void writeBits(int  int2label, int startBit, int endBit) 
										throws IOException {
		if (startBit < 0) {
			throw new NegativeArraySizeException("Starting bit cannot be less than 0");
		}
		if (startBit > 31) {
			throw new ArrayIndexOutOfBoundsException("Starting bit cannot be greater than 31");
		} 		
		if (endBit < 0) {
			throw new NegativeArraySizeException("Ending bit cannot be less than 0");
		}
		if (endBit > 31) {
			throw new ArrayIndexOutOfBoundsException("Ending bit cannot be greater than 31");
		}
		if (endBit < startBit) {
			throw new ArithmeticException("Ending bit cannot be greater than starting bit");
		}
		int b = int2label;
		// Only the count endBit - startBit + 1 matters: that many low bits of int2label are
		// written, highest first, at most 32.
		int bitNumber = endBit - startBit + 1;
		if (lastByteIndex != 7) {
			// Pending bits count toward the full bytes this call completes. Example: 3 pending
			// plus 5 new make 8, so one byte is produced.
			bitNumber += 7 - lastByteIndex;
		}
		int byteNumber = bitNumber/8 + ((bitNumber%8 == 0) ? 0 : 1);  
		Object buf = null;
		if (bitNumber%8 != 0) {
			// A partial last byte stays in lastByte, so the array holds only completed bytes.
			buf = new byte[byteNumber - 1];
		} else {
			buf = new byte[byteNumber];
		}
		int counter = 0;
		if (lastByteIndex == (byte)-1) {
			lastByteIndex = 7;
		}
		for (int i = startBit; i <= endBit; i++) {
			if ((b & (1 << (endBit - i))) != 0) {
				// Bit order matches BitArray: the first bit written lands in the highest position.
				lastByte |= (1 << lastByteIndex);
			}
			lastByteIndex--;
			if (lastByteIndex == (byte)-1) {
				((byte[]) buf)[counter++] = lastByte;
				lastByte = 0;
				lastByteIndex = 7;
			} 
		}
		buffer.write((byte[])buf);
	}
	
	/**
	 * Complete the writing
	 * 
	 * @exception - IOException
	 */
	public synchronized void flush() throws IOException {
		// Pads the pending bits with zeros, so any later write starts a new byte.
		if (lastByteIndex != 7) {
			buffer.write(lastByte);
			lastByte = 0;
			lastByteIndex = 7;
		}
	}
	/**
	 * Gets the data out of the stream.
     *
	 * @return - data that was written to the stream so far
	 */
	public synchronized byte[] toByteArray() {
		try {
			flush();
		} catch (IOException e) {
			
		}
		return buffer.toByteArray();
	}

	/**
	 * Gets the data out of the stream.
	 *
	 * @return - data that was written to the stream so far
	 */
	public byte[] toExactByteArray() {
		try {
			if (lastByteIndex != 7) {
				flush();
			} 
		} catch (IOException e) {

		}
		return buffer.toByteArray();
	}
	
	/**
	 * Does not flush pending bits.
	 */
	public void close() throws IOException {
		super.close();
		buffer.close();
	}
	
	/**
	 * Writes inputData to this output stream.
	 * 
	 * @param inputData - data to write
	 * @exception - IOException
	 */
	public synchronized void write(byte[] inputData) throws IOException {
		// Null or empty input writes nothing. Each byte goes through the bit path, so unaligned
		// positions are kept.
		if (inputData == null || inputData.length == 0) {
			return;
		}
		for (int i = 0; i < inputData.length; i++) {
			// A negative byte widens to an int, but only its low 8 bits are written.
			write(inputData[i]);
		}
	}
}
