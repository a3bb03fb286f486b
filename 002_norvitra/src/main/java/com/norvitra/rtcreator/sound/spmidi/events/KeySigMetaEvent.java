/*
 * Key signature meta event holding a count of sharps (positive) or flats (negative) and a
 * major/minor flag, encoded as FF 59 02 sf mi. The no-argument constructor leaves both values at
 * 0, which is C major.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

/**
 * An event that indicates key signature.
 *
 **/
public class KeySigMetaEvent extends MetaEvent {
    
    private short sharpFlats;   // int [-7; 7]
    private short key;      // 0 for major, otherwise minor
    private byte[] keySig;
    
    
    public KeySigMetaEvent() {
        
    }
    
    public KeySigMetaEvent(short sharpFlats, short key) {
        this.sharpFlats = sharpFlats;
        this.key = key;
    }
    
    
    public short getID() {
        return 0x59;
    }
    
        
    public byte[] getKeySig() {
        return keySig;
    }
    
    public void setKeySig(byte[] keySig) {
        this.keySig = keySig;
    }

    
    public short getKey() {
        return key;
    }
    
    public void setKey(short key) {
        this.key = key;
    }

    
    public short getSharpFlats() {
        return sharpFlats;
    }
    
    public void setSharpFlats(short sharpFlats) {
        this.sharpFlats = sharpFlats;
    }
    
    
    public void print() {
        System.out.println("KeySigMetaEvt: sharps'n'flats=" +
                sharpFlats + " key=" + ((key == 0) ? "major" : "minor") );
    }
    
    
    /**
     * The length byte is always 2. A negative count is written in two's complement, so three flats
     * (-3) becomes FD, and D minor (-1, 1) encodes as FF 59 02 FF 01.
     */
    public byte[] encode() {
        byte[] b = new byte[5];
        b[0] = (byte)super.getID();
        b[1] = (byte)this.getID();
        b[2] = 2;
        b[3] = (byte)sharpFlats;
        b[4] = (byte)key;
        return b;
    }

    
    public String toString() {
        StringBuffer toPrint = new StringBuffer("[KeySigMetaEvent: ");

        toPrint.append(
            " Number = " + sharpFlats  +
            " Key = " + key
        );

        toPrint.append("]");

        return toPrint.toString();
    }
    
}
