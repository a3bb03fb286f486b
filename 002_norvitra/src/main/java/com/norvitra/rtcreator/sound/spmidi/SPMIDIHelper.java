/*
 * Builds event objects from a Standard MIDI File stream after the caller has consumed the delta
 * time and the status or type byte. Each factory reads only its event's payload from the shared
 * DataInputStream, so the next read starts at the following delta time. Any IOException, including
 * the EOFException readUnsignedByte throws at an early end of stream, is rethrown as
 * RingtoneParseException. Sys ex payloads are read once and then re-parsed into MIP or master
 * volume events when their header bytes match.
 */
package com.norvitra.rtcreator.sound.spmidi;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.sound.spmidi.events.AftertouchVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.EscapeSysExEvent;
import com.norvitra.rtcreator.sound.spmidi.events.Event;
import com.norvitra.rtcreator.sound.spmidi.events.MIPSysExEvent;
import com.norvitra.rtcreator.sound.spmidi.events.MasterVolumeSysExEvent;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOffVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOnVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.SysExEvent;
import com.norvitra.rtcreator.sound.spmidi.events.TextMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.VoiceEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Creates SPMIDI events from a MIDI stream.
 * 
 */
public class SPMIDIHelper {
    
    /**
     * Reads up to length bytes in chunks of at most 8192 and returns what it got. If the stream
     * ends first, the array is shorter than length, and a zero or negative length yields an empty
     * array. The starting capacity is clamped to 0..8192, so a huge declared length is not
     * allocated up front.
     */
    private static byte[] readData(DataInputStream smfStream, int length) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(Math.max(length, 0), 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = smfStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                break;
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }
    
    
    public static Event createTextMetaEvent(DataInputStream smfStream) throws RingtoneParseException {
        try {
            TextMetaEvent evt = new TextMetaEvent();
            int bytesCounter = 0;
            int length = NumericUtils.readVarLength(smfStream);
            bytesCounter += NumericUtils.varLengthBytes(length);
            byte[] tmpBuffer = readData(smfStream, length);
            // new String(byte[]) decodes with the platform default charset, so non-ASCII text can
            // decode differently from one platform to another.
            evt.setText(new String(tmpBuffer));
            bytesCounter += tmpBuffer.length;
            return evt;
        } catch (IOException e) {
            throw new RingtoneParseException("IOException: " + e.getMessage());
        }
    }
    
    
    /**
     * eventId is the status byte the caller already read, where 240 (0xF0) gives a plain sys ex
     * and any other value gives an escape event. bytesCount needs at least one element and
     * receives the variable-length prefix size plus the value SysExEvent.read returns for the
     * payload.
     */
    public static Event createSysExEvent
    	(DataInputStream smfStream, int eventId, int[] bytesCount) throws RingtoneParseException {
        try {
            SysExEvent evt = null;
            if (eventId == 240)
                evt = new SysExEvent();
            else
                evt = new EscapeSysExEvent();
            int bytesCounter = 0;
            int length = NumericUtils.readVarLength(smfStream);
            bytesCounter += NumericUtils.varLengthBytes(length);
            byte[] tmpBuffer = readData(smfStream, length);
            bytesCounter += evt.read(tmpBuffer, 0);
            // The count is fixed here from the generic read, before any re-parse below, so the MIP
            // or master volume read results never change it.
            bytesCount[0] = bytesCounter;
            
            // special sys ex messages: MIP and master volume
            if (tmpBuffer.length > 3 &&
                (tmpBuffer[0] == 127 
                        && tmpBuffer[2] == 11
                        && tmpBuffer[3] == 1)) {
                // A payload 7F vv 0B 01 ... is taken as an SP-MIDI MIP message whatever the device
                // byte at index 1 holds. The event built above is discarded and the same bytes are
                // read again.
                evt = new MIPSysExEvent();
                ((MIPSysExEvent)evt).read(tmpBuffer, 0);
            }
            // Needs exactly seven bytes, 7F 7F 04 01 lsb msb F7. A MIP payload cannot also match,
            // because index 2 must be 4 here and 11 there.
            if (tmpBuffer.length == 7 &&
                (tmpBuffer[0] == 127
                        && tmpBuffer[1] == 127
                        && tmpBuffer[2] == 4
                        && tmpBuffer[3] == 1)) {
                evt = new MasterVolumeSysExEvent();
                ((MasterVolumeSysExEvent)evt).read(tmpBuffer, 0);
            }
            
            return evt;
        } catch (IOException e) {
            throw new RingtoneParseException("IOException: " + e.getMessage());
        }
    }
    
    
    public static Event createProgramChangeEvent(DataInputStream smfStream, int channel) throws RingtoneParseException {
        try {
            ProgramChangeEvent evt = new ProgramChangeEvent();
            evt.setChannel((short)channel);
            evt.setProgram((short)smfStream.readUnsignedByte());
            return evt;
        } catch (IOException e) {
            throw new RingtoneParseException("IOException: " + e.getMessage());
        }
    }
    
    
    public static Event createVoiceEvent(DataInputStream smfStream, int eventId) throws RingtoneParseException {
        try {
            VoiceEvent evt = null;
            
            // Both data bytes are read before the type is checked, so they are consumed even when
            // no event is built.
            short byte1 = (short)smfStream.readUnsignedByte();
            short byte2 = (short)smfStream.readUnsignedByte();
            
            // For status 0x93 (147), the low nibble gives channel 3 and 147 >> 4 = 9 selects note
            // on.
            short channel = (short)(eventId & 0xf);
            
            switch(eventId >> 4) {
                case 9:
                    evt = new NoteOnVoiceEvent(channel, byte1, byte2);
                    break;
                case 8:
                    evt = new NoteOffVoiceEvent(channel, byte1, byte2);
                    break;
                case 10:
                    evt = new AftertouchVoiceEvent(channel, byte1, byte2);
                    break;
                case 11:
                    evt = new ControllerChangeVoiceEvent(channel, byte1, byte2);
                    break;
                case 14:
                    evt = new PitchBendVoiceEvent(channel, byte1, byte2);
                    break;
            }
            // A high nibble not listed above, such as 12 or 13, leaves evt null, and the caller
            // receives null.
            return evt;
        } catch (IOException e) {
            throw new RingtoneParseException("IOException: " + e.getMessage());
        }
    }
}
