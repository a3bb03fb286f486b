package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * BankSelectEvent class.
 */
public class BankSelectEvent extends SMAFEvent {
    private int channel;
    private int bankNumber;

    /**
     * Bank Select Event constructor.
     *
     * @param channel Channel number.
     * @param bankNumber Bank number.
     */
    public BankSelectEvent(int channel, int bankNumber) {
        this.channel = channel;
        this.bankNumber = bankNumber;
    }

    /**
     * Convert to Ring Storing Melody.
     *
     * @param stream Stream to write to.
     * @throws IOException Throws Exception
     */
    public void convert(DataOutputStream stream) throws IOException {
        // Three bytes: prefix 0, then the channel in the top two bits with code 49 in the low six.
        // For example, channel 2 gives 128 + 49 = 177. HandyEventFactory reads code 49 back as a
        // BankSelectEvent.
        stream.writeByte(0);
        stream.writeByte((channel << 6) + 49);
        // Only the low 8 bits of the bank number are written.
        stream.writeByte(bankNumber);
    }

    /**
     * Human readible rendering.
     *
     * @return readible rendering.
     */
    public String toString() {
        return "[BankSelect: channel=" + channel + " bank=" + bankNumber +
        "]";
    }

    /**
     * getChannel method.
     *
     * @return Returns the channel.
     */
    public int getChannel() {
        return channel;
    }

    /**
     * setChannel method.
     *
     * @param channel The channel to set.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * getBank method.
     *
     * @return Returns the bank.
     */
    public int getBankNumber() {
        return bankNumber;
    }

    /**
     * setBank method.
     *
     * @param bank The bank to set.
     */
    public void setBankNumber(int bank) {
        this.bankNumber = bank;
    }

    /**
     * Override of equals.
     *
     * @param obj Object to compare to.
     * @return Result of comparison.
     */
    public boolean equals(Object obj) {
        // Two events are equal only when both bank and channel match.
        if ((obj == null) || !(obj instanceof BankSelectEvent)) {
            return false;
        }

        if (((BankSelectEvent) obj).getBankNumber() != getBankNumber()) {
            return false;
        }

        if (((BankSelectEvent) obj).getChannel() != getChannel()) {
            return false;
        }

        return true;
    }
}
