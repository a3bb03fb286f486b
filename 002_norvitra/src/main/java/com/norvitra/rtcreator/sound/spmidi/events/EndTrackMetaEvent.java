/*
 * End-of-track meta event, which encodes as FF 2F 00: the 0xFF meta prefix taken from MetaEvent,
 * type 0x2F and a zero length.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * This event must be at the end of each track.
 *
 **/
public class EndTrackMetaEvent extends MetaEvent {
    
    public short getID() {
        return 0x2f;
    }
    
    
    public void print() {
        System.out.println("EndTrackMetaEvt");
    }
    
    
    public byte[] encode() {
        byte[] b = new byte[3];
        b[0] = (byte)super.getID();
        b[1] = (byte)this.getID();
        b[2] = 0;
        return b;
    }
 
    
    public String toString() {
        return "[EndTrackMetaEvent]";
    }
    
}
