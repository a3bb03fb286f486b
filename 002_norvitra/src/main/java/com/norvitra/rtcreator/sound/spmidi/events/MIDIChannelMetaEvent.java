/*
 * MIDI channel prefix meta event storing one channel number, encoded as FF 20 01 followed by the
 * channel byte. The channel defaults to 0.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Corresponds to a Standard MIDI channel.
 *
 **/
public class MIDIChannelMetaEvent extends MetaEvent {
    
    private short channel;
    
    
    public short getID() {
        return 0x20;
    }
    
    
    public short getChannel() {
        return channel;
    }
    
    public void setChannel(short channel) {
        this.channel = channel;
    }
    
    
    public void print() {
        System.out.println("MidiChannelMetaEvt: " + channel);
    }
    
    
    /**
     * Channel 9 encodes as FF 20 01 09. Only the low 8 bits of the channel survive the cast.
     */
    public byte[] encode() {
        byte[] b = new byte[4];
        b[0] = (byte)super.getID();
        b[1] = (byte)this.getID();
        b[2] = 1;
        b[3] = (byte)channel;
        return b;
    }

    
    public String toString() {
        StringBuffer toPrint = new StringBuffer("[MIDIChannelMetaEvent: ");

        toPrint.append(
                " Channel = " + channel
        );

        toPrint.append("]");

        return toPrint.toString();
    }
    
}
