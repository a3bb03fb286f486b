/*
 * Builds a bank-change event whose last byte packs the channel into its upper bits, with a bank
 * value derived from a MIDI bank number below them.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class BankChangeEvent extends ChannelEvent {

	private int bankChangeValue = 0;
	
	public BankChangeEvent() {
		super();
	}
	
	public BankChangeEvent(int runningTime, int midiBank, int channelNumber, int midiChannel) {
		setTime(runningTime);
		// Integer division maps MIDI banks 0–63 to 2 and 64–127 to 3. MIDI channel 9 then
		// overrides this with 0x3F whatever the bank.
		bankChangeValue = ((midiBank / 64) + 2);
		setChannel(channelNumber);
		if (midiChannel == 9) {
			//percussion channel
			bankChangeValue = 0x3f;
		}
	}
	
	public BankChangeEvent(int channelNumber, int bankValue) {
		setChannel(channelNumber);
		bankChangeValue = bankValue;
	}

	public String toString() {
		return "[BankChangeEvent - Time: " + this.getTime() + " Channel: " + this.getChannel() + " Value: " + this.getBankChangeValue();
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		// The short ID sign-extends, so >> 8 still leaves 0xFF in the low byte, and
		// ByteArrayOutputStream writes only those low 8 bits; the two writes give 0xFF 0xE1.
		bos.write(bankChangeID >> 8);
		bos.write(bankChangeID);
		// Channel 2 with value 3 gives 131, 0x83. The sum fits one byte only while the channel is
		// 0–3 and the value is below 64.
		bos.write((getChannel() * 64) + bankChangeValue);
		
		return bos.toByteArray();
	}

	/**
	 * @return the bankChangeValue
	 */
	public int getBankChangeValue() {
		return bankChangeValue;
	}
}
