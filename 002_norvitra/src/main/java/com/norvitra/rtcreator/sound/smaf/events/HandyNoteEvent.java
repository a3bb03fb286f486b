package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.rtcreator.sound.smaf.SMAFConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Handy note event class.
 */
public class HandyNoteEvent extends SMAFEvent {
    private int channel;
    private int scale;
    private int note;
    private int gateTime;

    public static byte getId() {
        return (byte)0x90;
    }

    /**
     * Handy note event constructor.
     *
     * @param channel Channel.
     * @param scale Scale.
     * @param note Note value.
     * @param gateTime Gate time.
     */
    public HandyNoteEvent(int channel, int scale, int note,
        int gateTime) {
        this.channel = channel;
        this.scale = scale;
        this.note = note;
        this.gateTime = gateTime;
    }

    /**
     * Parse ringtone event. Reads nothing for this event.
     *
     * @param rgz The ringtone parameters.
     * @return The number of bytes processed.
     * @throws IOException Throws Exception.
     */
    public int parse(DataInputStream rgz) throws IOException {
        // All fields come from HandyEventFactory, which decodes them before constructing the
        // event.
        return 0;
    }

    /**
     * Convert to Ring Storing Melody.
     *
     * @param s Stream to write to.
     * @throws IOException Throws Exception
     */
    public void convert(DataOutputStream s) throws IOException {
        // Channel 1, scale 2 and note 5 give 64 + 32 + 5 = 101. Channel and scale must fit two
        // bits and note four, or fields overlap. A result of 0 or 255 would be read back as a
        // control or 255 prefix, not a note.
        s.writeByte((channel << 6) + (scale << 4) + note);
        // Uses the same variable-length encoding that HandyEventFactory reads the gate time with.
        SMAFConstants.writeSmafVarLength(gateTime, s);
    }

    /**
     * Returns event channel.
     *
     * @return Channel.
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Sets event channel.
     *
     * @param channel Channel to set.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Returns event scale.
     *
     * @return Scale.
     */
    public int getScale() {
        return scale;
    }

    /**
     * Sets event scale.
     *
     * @param scale Scale to set.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Returns event note.
     *
     * @return Note.
     */
    public int getNote() {
        return note;
    }

    /**
     * Sets event note.
     *
     * @param note note to set.
     */
    public void setNote(int note) {
        this.note = note;
    }

    /**
     * Returns event gate time.
     *
     * @return Gate time.
     */
    public int getGateTime() {
        return gateTime;
    }

    /**
     * Sets event gate time.
     *
     * @param gate gate time to set.
     */
    public void setGateTime(int gate) {
        gateTime = gate;
    }

    /**
    * Human readible rendering.
    */
    public String toString() {
        return "(" + getDuration() + ") " + "[HandyNote:" +
        " channel=" + channel + " scale=" + scale + " note=" + note +
        " gateTime=" + gateTime + "]";
    }
}
