/*
 * Opens a WAVE file from a fixed path, replaces its wave with one built from the mixed channels,
 * and saves the result as WAVE to a second path.
 */
package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;

import java.io.IOException;

public class MixChannels {
    public static void main(String[] args) throws RingtoneParseException, IOException {
        // The cast needs the opened ringtone to be a PCMRingtone, or a ClassCastException ends the
        // program.
        PCMRingtone ringtone = (PCMRingtone) Ringtone.openRingtone("D:/tests/testMix/original.wav");
        ringtone.setWave(new Wave(ringtone.getWave().mixChannels()));
        ringtone.saveRingtone("WAVE", "D:/tests/testMix/mixed.wav");
    }
}
