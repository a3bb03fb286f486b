/*
 * Channel pressure message with a single data byte, encoded as two bytes. Defaults are channel 0
 * and pressure 64.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Channel key pressure event.
 *
 **/
public class ChannelKeyVoiceEvent extends VoiceEvent {
    
    private short velocity;
    
    
    public ChannelKeyVoiceEvent() {
        this.channel = 0;
        this.velocity = 64;
    }
    
    
    public ChannelKeyVoiceEvent(short channel, short velocity) {
        this.channel = channel;
        this.velocity = velocity;
    }
    
    
    public void print() {
        System.out.println("ChannelKeyVoiceEvt: channel=" + channel +
                " velocity=" + velocity);
    }
    
    
    public short getID() {
        return 0xd;
    }
    
    
    public short getVelocity() {
        return velocity;
    }
    
    public void setVelocity(short velocity) {
        this.velocity = velocity;
    }
    
    
    /**
     * Status is 0xD0 plus the channel, so channel 1 with velocity 100 encodes as D1 64 (hex). The
     * channel must stay 0–15 to keep the 0xD type nibble intact.
     */
    public byte[] encode() {
        byte[] b = new byte[2];
        b[0] = (byte)((getID() << 4) + this.channel);
        b[1] = (byte)velocity;
        return b;
    }
    
    
    public String toString() {
        StringBuffer toPrint = new StringBuffer("[ChannelKeyVoiceEvent: ");

        toPrint.append(
                " Velocity = " + velocity
        );

        toPrint.append("]");

        return toPrint.toString();
    }
    
    
}
