/*
 * Holds an ordered list of events, each carrying its own delta time, and turns it into the byte
 * form of a MIDI track body. append stores the delta on the event object itself, so an event
 * shared between tracks carries whatever time was set last. convert writes every event using
 * running status. limit builds a new track that fits a byte budget, keeps releases for the notes
 * it kept, and always ends with an end-of-track event.
 */
package com.norvitra.rtcreator.sound.spmidi;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.sound.spmidi.events.EndTrackMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.Event;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOffVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOnVoiceEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * A SPMIDI track: a list of timed events.
 * 
 */
public class SPMIDITrack {
    
    /**
     * Raw Vector of Event objects in playback order. The getter returns the live list, and the
     * setter stores the given reference as is.
     */
    private Vector events;
    
    
    public SPMIDITrack() {
        events = new Vector();
    }
    
    
    public Vector getEvents() {
        return events;
    }
    
    public void setEvents(Vector events) {
        this.events = events;
    }
    
    
    public void append(int dT, Event event) {
        events.addElement(event);
        ((Event)events.elementAt(events.size() - 1)).setTime(dT);
    }
    
    /**
     * Vector.insertElementAt throws ArrayIndexOutOfBoundsException unless eventIndex is between 0
     * and the current size. Later events shift up one place.
     */
    public void append(int eventIndex, int timeForChange, Event event) {
        events.insertElementAt(event, eventIndex);
        ((Event)events.elementAt(eventIndex)).setTime(timeForChange);
    }
    
    
    public void print() {
        Enumeration en = events.elements();
        while (en.hasMoreElements()) {
            Event evt = (Event)en.nextElement();
            System.out.println(evt.getTime() );
            evt.print();
        }
    }
    
    
    /**
     * Converts this track to a byte array.
     */
    public byte[] convert() {
        // Produces only event bytes: each delta as a variable-length quantity, followed by the
        // event encoding, with no track chunk header. An IOException is printed, and the bytes
        // written so far are returned.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            short prevbyte = -1;
            Enumeration en = events.elements();
            while (en.hasMoreElements()) {
                Event evt = (Event)en.nextElement();
                NumericUtils.writeVarLength(evt.getTime(), stream);
                byte[] tmp = evt.encode();
                short firstbyte = (short)(tmp[0] & 0xff);
                // Running status drops a channel status byte (0x80–0xEF) that equals the last one
                // written. For example, note-ons 90 3C 40 and 90 3E 40 are written as 90 3C 40 and
                // then 3E 40.
                if (firstbyte >= 0x80 && firstbyte <= 0xef) {
                    if (firstbyte == prevbyte) {
                        byte[] tmp1 = new byte[tmp.length - 1];
                        System.arraycopy(tmp, 1, tmp1, 0, tmp1.length);
                        tmp = tmp1;
                    } else {
                        prevbyte = firstbyte;
                    }
                }
                // Status bytes 0xF0–0xF7 cancel running status, so the next channel event writes
                // its status again. Meta events (0xFF) leave it unchanged.
                if (firstbyte >= 0xf0 && firstbyte <= 0xf7) {
                    prevbyte = -1;
                }
                stream.write(tmp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toByteArray();
    }
    
    /**
     * Creates a truncated track.
     */
    public SPMIDITrack limit(int sizeLimit) {
        SPMIDITrack limitedTrack = new SPMIDITrack();
        EndTrackMetaEvent endTrackMetaEvent = new EndTrackMetaEvent();
        // Reserves the end-of-track bytes plus one byte for its zero delta. With sizeLimit 20 and
        // a 3-byte end-of-track encoding, 16 bytes remain for events.
        int sizeCounter = sizeLimit - (endTrackMetaEvent.encode().length + 1); // byte for delta=0
        Set onSet = new HashSet();
        int prevTime = 0;
        short prevevtid = -1;
        Enumeration en = events.elements();
        while (en.hasMoreElements() && sizeCounter > 0) {
            // prevTime is cleared for each event, so when this loop stops, only the delta of the
            // last dropped event carries into the next loop.
            prevTime = 0;
            Event evt = (Event)en.nextElement();
            sizeCounter = sizeCounter - NumericUtils.varLengthBytes(evt.getTime());
            byte[] tmp = evt.encode();
            short firstbyte = (short)(tmp[0] & 0xff);
            // Applies the same running-status rule as convert, so each event is charged the size
            // convert would write for it.
            if (firstbyte >= 0x80 && firstbyte <= 0xef) {
                if (firstbyte == prevevtid) {
                    byte[] tmp1 = new byte[tmp.length - 1];
                    System.arraycopy(tmp, 1, tmp1, 0, tmp1.length);
                    tmp = tmp1;
                } else {
                    prevevtid = firstbyte;
                }
            }
            if (firstbyte >= 0xf0 && firstbyte <= 0xf7) {
                prevevtid = -1;
            }
            sizeCounter = sizeCounter - tmp.length;
            // An event is kept while budget remains. A release (note-off, or note-on with velocity
            // 0) is kept even past the budget, so notes already kept still stop.
            if (sizeCounter > 0 || (evt.getID() == 8) ||
                    (evt.getID() == 9 &&
                    ((NoteOnVoiceEvent)evt).getVelocity() == 0)) {
                limitedTrack.append(evt.getTime(), evt);
                // Keys are tracked by number only, not by channel. Each sounding note-on adds its
                // key, and a zero-velocity note-on or a note-off removes it.
                if (evt.getID() == 9) {
                    if (((NoteOnVoiceEvent)evt).getVelocity() != 0) {
                        onSet.add(new Integer(((NoteOnVoiceEvent)evt).getKey()));
                        sizeCounter = sizeCounter - 4; // i.e. 4 bytes will be added to midi
                    } else {
                        onSet.remove(new Integer(((NoteOnVoiceEvent)evt).getKey()));
                        sizeCounter = sizeCounter + 4;
                    }
                }
                if (evt.getID() == 8) {
                    onSet.remove(new Integer(((NoteOffVoiceEvent)evt).getKey()));
                }
            } else {
                prevTime = prevTime + evt.getTime();
            }
        }
        // Once the budget is spent, the remaining events are scanned only while kept notes still
        // sound. All deltas add up in prevTime, so each release written keeps its absolute time,
        // and every other event is skipped.
        while (en.hasMoreElements() && onSet.isEmpty() == false) {
            Event evt = (Event)en.nextElement();
            prevTime = prevTime + evt.getTime();
            if (evt.getID() == 9 &&
                ((NoteOnVoiceEvent)evt).getVelocity() == 0) {
                onSet.remove(new Integer(((NoteOnVoiceEvent)evt).getKey()));
                limitedTrack.append(prevTime, evt);
                prevTime = 0;
            } else if (evt.getID() == 8) {
                onSet.remove(new Integer(((NoteOffVoiceEvent)evt).getKey()));
                limitedTrack.append(prevTime, evt);
                prevTime = 0;
            }
        }
        // End of track closes the result with a zero delta, even when no event fit.
        limitedTrack.append(0, endTrackMetaEvent);
        return limitedTrack;
    }
    
    
    /**
     * Returns the index of the first event whose getID() is 12 (the 0xC program change nibble), or
     * -1 if there is none.
     */
    public int getProgramChangePosition() {
        for (int i = 0; i < this.events.size(); i++) {
            if (((Event)events.get(i)).getID() == 12) {
                return i;
            }
        }
        return -1;
    }
    
}
