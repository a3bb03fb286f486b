/*
 * Base for meta events. getID gives 0xFF, the prefix that subclasses write first through
 * super.getID(). encode and copy throw UnsupportedOperationException, so a meta event passed to
 * SPMIDITrack.convert or limit must override encode, and read consumes nothing.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * Base class of meta events.
 *
 **/
public class MetaEvent extends Event {

    public short getID() {
        return 0xff;
    }
    
    
    public Event copy() throws CloneNotSupportedException {
        throw new UnsupportedOperationException("Method copy() not yet implemented.");
    }
    
    
    public void print() {
        System.out.println("Meta evt");
    }
    
    
    public byte[] encode() {
        throw new UnsupportedOperationException("Method encode() not yet implemented.");
    }
    
    
    public int read(byte[] b, int offset) {
        return 0;
    }
    
    
}
