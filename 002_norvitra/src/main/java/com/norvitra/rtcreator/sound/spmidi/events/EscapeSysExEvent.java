package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * A sys ex event with the 0xF7 status byte.
 *
 **/
public class EscapeSysExEvent extends SysExEvent {
    
    public short getID() {
        return 0xf7;
    }
    
    
    public void print() {
        System.out.println("CrazySysEx");
    }
    
}
