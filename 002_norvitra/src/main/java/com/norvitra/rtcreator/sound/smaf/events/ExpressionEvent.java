package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class ExpressionEvent extends SMAFEvent {
    private int channel;
    private int data;

    public ExpressionEvent(int channel, int data) {
        this.channel = channel;
        this.data = data;
    }

    public void convert(DataOutputStream s) throws IOException {
        // Zero, and values whose low three bits are all set (31, 63, 127), use the 2-byte short
        // form. All others use the 3-byte form with code 59.
        if (((data & 0x7) != 0x7) && (data != 0)) {
            convertLong(s);
        } else {
            convertShort(s);
        }
    }

    public void convertLong(DataOutputStream s) throws IOException {
        s.writeByte(0);
        s.writeByte((channel << 6) + 59);
        s.writeByte(data);
    }

    public void convertShort(DataOutputStream s) throws IOException {
        s.writeByte(0);

        int eid;

        // Values below 31 write short code 1, which HandyEventFactory reads back as 0. For 31 and
        // above, 31 gives 2 and 127 gives 14, since 127 + 1 is 128, 128 >> 3 is 16, and 16 - 2 is
        // 14.
        if (data < 31) {
            eid = 0x01;
        } else {
            eid = ((data + 1) >> 3) - 2;
        }

        // The type nibble is 0 here, so only the value code sits in the low six bits after the
        // channel.
        s.writeByte((channel << 6) + 0 + eid);
    }

    public String toString() {
        return "(" + getDuration() + ") " + "[Expression: channel=" +
        channel + " data=" + data + "]";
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
     * getData method.
     *
     * @return Returns the data.
     */
    public int getData() {
        return data;
    }

    /**
     * setData method.
     *
     * @param data The data to set.
     */
    public void setData(int data) {
        this.data = data;
    }

    /**
     * Override of equals.
     *
     * @param obj Object to compare to.
     * @return Result of comparison.
     */
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof ExpressionEvent)) {
            return false;
        }

        if (((ExpressionEvent) obj).getData() != getData()) {
            return false;
        }

        if (((ExpressionEvent) obj).getChannel() != getChannel()) {
            return false;
        }

        return true;
    }
}
