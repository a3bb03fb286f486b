/*
 * Control change message for one controller number and value, encoded as three bytes with status
 * 0xB0 plus the channel. Defaults are channel 0, controller 0 and value 64. Equality looks at
 * channel, controller number and value only, so two such events at different delta times compare
 * equal.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

public class ControllerChangeVoiceEvent extends VoiceEvent {
    
    private short controllerNumber;
    private short controllerValue;
    
    
    public ControllerChangeVoiceEvent() {
        this.channel = 0;
        this.controllerNumber = 0;
        this.controllerValue = 64;
    }
    
    
    public ControllerChangeVoiceEvent(short channel, short controllerNumber, short controllerValue) {
        this.channel = channel;
        this.controllerNumber = controllerNumber;
        this.controllerValue = controllerValue;
    }
    
    
    public void print() {
        System.out.println("ControllerChangeVoiceEvt: channel=" + channel +
                " cNumber=" + controllerNumber + " cValue=" + controllerValue);
    }
    
    
    public short getID() {
        return 0xb;
    }
    
    
    public short getControllerNumber() {
        return controllerNumber;
    }
    
    public void setControllerNumber(short controllerNumber) {
        this.controllerNumber = controllerNumber;
    }
    
    
    public short getControllerValue() {
        return controllerValue;
    }
    
    public void setControllerValue(short controllerValue) {
        this.controllerValue = controllerValue;
    }
    
    
    /**
     * Channel 3, controller 7 and value 100 encode as B3 07 64 (hex). The channel must stay 0–15
     * so that it does not alter the 0xB nibble.
     */
    public byte[] encode() {
        byte[] b = new byte[3];
        b[0] = (byte)((getID() << 4) + this.channel);
        b[1] = (byte)controllerNumber;
        b[2] = (byte)controllerValue;
        return b;
    }
    
    
    /**
     * The instanceof test also rejects null. Comparing the short fields with == is exact, and the
     * time inherited from Event plays no part.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof ControllerChangeVoiceEvent &&
                ((ControllerChangeVoiceEvent)o).getControllerNumber() == this.getControllerNumber() &&
                ((ControllerChangeVoiceEvent)o).getControllerValue() == this.getControllerValue() &&
                ((ControllerChangeVoiceEvent)o).getChannel() == this.getChannel() ) {
            return true;
        }
        return false;
    }
    
    
    public String toString() {
        StringBuffer toPrint = new StringBuffer("[ControllerChangeVoiceEvent: ");
        toPrint.append(
            "Channel = " + channel  +
            " Controller number = " + controllerNumber +
            " Controller value = " + controllerValue
        );
        return new String(toPrint);
    }
    
}
