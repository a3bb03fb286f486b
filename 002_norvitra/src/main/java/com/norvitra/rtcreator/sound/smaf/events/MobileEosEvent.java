/*
 * Represents an end-of-sequence event that reads nothing when parsed and is written as the three
 * bytes 255, 47, 0.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MobileEosEvent extends SMAFEvent {
    public static byte getId () {
        return 47;
    }

    /**
     * Parsing consumes no bytes, so it returns 0.
     */
    public int parse(DataInputStream rgz) throws IOException {
        return 0;
    }

    public void convert(DataOutputStream s) throws IOException {
        s.writeByte(255);
        s.writeByte(getId());

        s.writeByte(0);
    }

    public String toString() {
        return "EOS";
    }
}
