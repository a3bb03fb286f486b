package com.norvitra.rtcreator.sound.smaf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Constants and number formats shared by the SMAF chunks and events.
 */
public class SMAFConstants {

	/**
	 * End of sequence mark of the Handy Phone and PCM sequence data.
	 */
	public static final byte[] END_OF_SEQUENCE = {0, 0, 0, 0};

	/**
	 * The pitch at which a drum key from 24 to 84 plays its MA-2 drum voice
	 * (index: key - 24). The drum voices of getSysExDataMa2 are made for the
	 * key they stand for, so each key keeps its own pitch and drum parts read
	 * back with the same keys.
	 */
	public static final byte[] drumPitchesMa2 = new byte[61];

	static {
		for (int i = 0; i < drumPitchesMa2.length; i++) {
			drumPitchesMa2[i] = (byte) (24 + i);
		}
	}

	/**
	 * Timebase codes of the track chunks and the milliseconds they stand for.
	 */
	private static final byte[] TIME_BASE_CODES = {0x00, 0x01, 0x02, 0x03, 0x10, 0x11, 0x12, 0x13};
	private static final byte[] TIME_BASE_MSEC = {1, 2, 4, 5, 10, 20, 40, 50};

	/**
	 * Two operator FM voices for the MA-2 voice messages, one row for each
	 * group of eight General MIDI programs:
	 * feedback, algorithm, vibrato, then for the modulator and the carrier:
	 * multiple, sustained envelope, attack, decay, sustain level, release
	 * (and the modulator's total level).
	 */
	private static final int[][] VOICES_MA2 = {
		// fb alg vib  mult egt ar dr sl rr tl   mult egt ar dr sl rr
		{4, 0, 0,   1, 0, 15, 5, 6, 5, 28,   1, 0, 15, 3, 8, 5}, // piano
		{2, 0, 0,   7, 0, 15, 7, 10, 6, 30,  1, 0, 15, 4, 10, 4}, // chromatic percussion
		{3, 1, 0,   2, 1, 15, 0, 0, 9, 20,   1, 1, 15, 0, 0, 9}, // organ
		{5, 0, 0,   3, 0, 15, 6, 8, 6, 26,   1, 0, 15, 3, 9, 5}, // guitar
		{5, 0, 0,   1, 0, 15, 6, 6, 7, 22,   0, 0, 15, 3, 7, 6}, // bass
		{3, 0, 1,   1, 1, 8, 2, 3, 7, 30,    1, 1, 7, 1, 2, 6}, // strings
		{2, 0, 1,   2, 1, 9, 2, 3, 6, 32,    1, 1, 8, 1, 2, 5}, // ensemble
		{6, 0, 1,   1, 1, 12, 3, 4, 8, 20,   1, 1, 11, 2, 2, 8}, // brass
		{6, 0, 1,   3, 1, 13, 2, 3, 8, 24,   1, 1, 12, 1, 1, 8}, // reed
		{1, 0, 1,   1, 1, 11, 1, 2, 8, 40,   1, 1, 11, 1, 1, 8}, // pipe
		{7, 0, 0,   1, 1, 15, 1, 2, 9, 18,   1, 1, 15, 1, 1, 9}, // synth lead
		{3, 1, 1,   2, 1, 5, 1, 3, 4, 30,    1, 1, 5, 1, 2, 4}, // synth pad
		{6, 0, 1,   5, 1, 7, 3, 5, 5, 24,    1, 1, 9, 2, 4, 5}, // synth effects
		{4, 0, 0,   3, 0, 15, 6, 7, 6, 26,   2, 0, 15, 4, 8, 6}, // ethnic
		{5, 0, 0,   9, 0, 15, 8, 10, 8, 24,  1, 0, 15, 6, 12, 7}, // percussive
		{7, 0, 0,   15, 0, 14, 4, 6, 6, 14,  3, 1, 13, 2, 5, 6}, // sound effects
	};

	/**
	 * Drum voices, in the same form: bass drum, snare, tom, hi-hat, cymbal,
	 * other percussion.
	 */
	private static final int[][] DRUM_VOICES_MA2 = {
		{2, 0, 0,   1, 0, 15, 9, 15, 9, 20,  1, 0, 15, 7, 15, 8},
		{7, 0, 0,   15, 0, 15, 7, 15, 7, 10, 3, 0, 15, 7, 15, 7},
		{3, 0, 0,   1, 0, 15, 7, 15, 7, 26,  1, 0, 15, 5, 15, 6},
		{7, 0, 0,   15, 0, 15, 9, 15, 9, 6,  13, 0, 15, 8, 15, 8},
		{7, 0, 0,   15, 0, 15, 4, 15, 5, 8,  11, 0, 15, 3, 15, 4},
		{5, 0, 0,   7, 0, 15, 7, 15, 7, 22,  2, 0, 15, 6, 15, 6},
	};

	/**
	 * Returns the milliseconds of a timebase code
	 * (0x00 - 0x03: 1, 2, 4, 5 ms; 0x10 - 0x13: 10, 20, 40, 50 ms).
	 */
	public static byte timeBaseToMSec(byte timeBase) {
		int msec = TIME_BASE_MSEC[timeBase & 0x03];
		if ((timeBase & 0x10) != 0) {
			msec *= 10;
		}
		return (byte) msec;
	}

	/**
	 * Returns the timebase code for the milliseconds, or the code of the
	 * nearest timebase when there is none for them.
	 */
	public static byte mSecToTimeBase(byte msec) {
		int best = 0;
		for (int i = 1; i < TIME_BASE_MSEC.length; i++) {
			if (Math.abs(TIME_BASE_MSEC[i] - msec) < Math.abs(TIME_BASE_MSEC[best] - msec)) {
				best = i;
			}
		}
		return TIME_BASE_CODES[best];
	}

	/**
	 * Reads a SMAF variable-length number (durations and gate times):
	 * one byte 0xxxxxxx for 0 - 127, or two bytes 1xxxxxxx 0yyyyyyy
	 * for xxxxxxxyyyyyyy + 128.
	 */
	public static int readSmafVarLength(DataInputStream in) throws IOException {
		int b = in.readUnsignedByte();
		if ((b & 0x80) == 0) {
			return b;
		}
		return (((b & 0x7F) << 7) | (in.readUnsignedByte() & 0x7F)) + 128;
	}

	/**
	 * Returns the number of bytes of the value as a SMAF variable-length number.
	 */
	public static int smafVarLengthBytes(int value) {
		return (value < 128) ? 1 : 2;
	}

	/**
	 * Writes a SMAF variable-length number (0 - 16511).
	 *
	 * @return the number of bytes written
	 */
	public static int writeSmafVarLength(int value, DataOutputStream out) throws IOException {
		if (value < 128) {
			out.writeByte(value);
			return 1;
		}
		value -= 128;
		out.writeByte(0x80 | ((value >> 7) & 0x7F));
		out.writeByte(value & 0x7F);
		return 2;
	}

	/**
	 * Returns the 12 bytes of the MA-2 voice message for an instrument:
	 * a General MIDI program in bank 0, or a drum key in any other bank.
	 * Bytes 0 - 1 hold the whole voice: LFO speed (byte 0, bits 7-6),
	 * feedback (byte 1, bits 5-3) and algorithm (byte 1, bit 0: 0 the modulator
	 * drives the carrier, 1 both sound). Bytes 2 - 6 (modulator) and 7 - 11
	 * (carrier) hold an operator each: multiple, vibrato, sustained envelope,
	 * sustain, key scale rate; release, decay; attack, sustain level;
	 * total level, key scale level; depth and enable of the vibrato, wave shape.
	 * The programs of a group differ in the modulator's total level, so each
	 * program has its own voice.
	 *
	 * @param program	the program number, or the drum key
	 * @param bank		the bank number (0 for the melodic programs)
	 */
	public static byte[] getSysExDataMa2(byte program, byte bank) {
		int[] voice;
		int levelOffset = 0;
		if (bank == 0) {
			voice = VOICES_MA2[(program & 0x7F) >> 3];
			levelOffset = 2 * (program & 0x07);
		} else {
			voice = DRUM_VOICES_MA2[getDrumKind(program & 0x7F)];
		}
		int vibrato = voice[2];
		byte[] data = new byte[12];
		data[0] = (byte) (vibrato << 7);
		data[1] = (byte) ((voice[0] << 3) | voice[1]);
		writeOperator(data, 2, voice[3], vibrato, voice[4], voice[5], voice[6], voice[7], voice[8],
				voice[9] + levelOffset, 1);
		writeOperator(data, 7, voice[10], vibrato, voice[11], voice[12], voice[13], voice[14], voice[15],
				0, 0);
		return data;
	}

	private static void writeOperator(byte[] data, int offset, int multiple, int vibrato, int sustained,
			int attack, int decay, int sustainLevel, int release, int totalLevel, int keyScaleLevel) {
		data[offset] = (byte) ((multiple << 4) | (vibrato << 3) | (sustained << 2));
		data[offset + 1] = (byte) ((release << 4) | decay);
		data[offset + 2] = (byte) ((attack << 4) | sustainLevel);
		data[offset + 3] = (byte) ((totalLevel << 2) | keyScaleLevel);
		data[offset + 4] = (byte) ((vibrato << 3) | (vibrato << 2));
	}

	private static int getDrumKind(int key) {
		switch (key) {
			case 35: case 36:
				return 0;
			case 37: case 38: case 39: case 40:
				return 1;
			case 41: case 43: case 45: case 47: case 48: case 50:
				return 2;
			case 42: case 44: case 46:
				return 3;
			case 49: case 51: case 52: case 53: case 55: case 57: case 59:
				return 4;
			default:
				return 5;
		}
	}
}
