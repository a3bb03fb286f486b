/*
 * Polyphonic key pressure message holding a channel, a key and a pressure value stored as
 * velocity, encoded as three bytes. The no-argument constructor gives channel 0, key 0 and value
 * 64.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Key aftertouch (polyphonic key pressure) event.
 *
 **/
public class AftertouchVoiceEvent extends VoiceEvent {
    
    private short key;
    private short velocity;
    
    
    public AftertouchVoiceEvent() {
        this.channel = 0;
        this.key = 0;
        this.velocity = 64;
    }
    
    
    public AftertouchVoiceEvent(short channel, short key, short velocity) {
        this.channel = channel;
        this.key = key;
        this.velocity = velocity;
    }
    
    
    public void print() {
        System.out.println("AftertouchVoiceEvt: channel=" + channel +
        		" key=" + key + " velocity=" + velocity);
    }
    
    
    public short getID() {
        return 0xa;
    }
    
    
    public short getKey() {
        return key;
    }
    
    public void setKey(short key) {
        this.key = key;
    }
    
    
    public short getVelocity() {
        return velocity;
    }
    
    public void setVelocity(short velocity) {
        this.velocity = velocity;
    }
    
    
    /**
     * Status is 0xA0 plus the channel, so channel 2 gives 0xA2. The channel must stay 0–15 or it
     * spills into the type nibble, and key and velocity keep only their low 8 bits.
     */
    public byte[] encode() {
        byte[] b = new byte[3];
        b[0] = (byte)((getID() << 4) + this.channel);
        b[1] = (byte)key;
        b[2] = (byte)velocity;
        return b;
    }
    
    
    public String toString() {
        StringBuffer toPrint = new StringBuffer("[AftertouchVoiceEvent: ");

        toPrint.append(
            " Key = " + key  +
            " Velocity = " + velocity
        );

        toPrint.append("]");

        return toPrint.toString();
    }
    
}
