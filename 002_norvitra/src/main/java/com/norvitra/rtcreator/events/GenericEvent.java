/*
 * Shared contract for events that convert themselves between MIDI and SMAF forms.
 */
package com.norvitra.rtcreator.events;

public interface GenericEvent {
    GenericMIDIEvent getForMIDIEvent();

    GenericSMAFEvent getForSMAFEvent(String outFormat);
}
