/*
 * Converts scalable polyphonic MIDI events into their SMAF equivalents, choosing the SMAF class by
 * the target format string. getForMIDIEvent returns the object itself, so a MIDI event needs no
 * conversion. getForSMAFEvent checks the runtime type of this against four spmidi event types in
 * turn. Within each type it picks one of two SMAF families: one for "MA1"/"MA2" and a "Mobile" one
 * for "MA3"/"MA5". Any other combination yields null, so callers must handle a missing result.
 */
package com.norvitra.rtcreator.events;

import com.norvitra.rtcreator.sound.smaf.events.BankSelectEvent;
import com.norvitra.rtcreator.sound.smaf.events.ExpressionEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileControlChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobilePitchBendEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileProgramChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.MobileSysExEvent;
import com.norvitra.rtcreator.sound.smaf.events.ModulationEvent;
import com.norvitra.rtcreator.sound.smaf.events.PanEvent;
import com.norvitra.rtcreator.sound.smaf.events.PitchBendEvent;
import com.norvitra.rtcreator.sound.smaf.events.VolumeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.SysExEvent;

public class GenericMIDIEvent implements GenericEvent {

    public GenericMIDIEvent getForMIDIEvent() {
        return this;
    }

    /**
     * outFormat must not be null whenever this is one of the four checked types, because equals is
     * called on it. Example: a ProgramChangeEvent with "MA5" becomes a MobileProgramChangeEvent
     * with the same channel and program.
     */
    public GenericSMAFEvent getForSMAFEvent(String outFormat) {
        if (this instanceof ProgramChangeEvent) {
            if ((outFormat.equals("MA1")) || (outFormat.equals("MA2"))) {
                return new com.norvitra.rtcreator.sound.smaf.events.ProgramChangeEvent(
                        ((ProgramChangeEvent) this).getChannel(),
                        ((ProgramChangeEvent) this).getProgram());
            } else if ((outFormat.equals("MA3")) || (outFormat.equals("MA5"))) {
                return new MobileProgramChangeEvent(
                        ((ProgramChangeEvent) this).getChannel(),
                        ((ProgramChangeEvent) this).getProgram());
            }
        }
        if (this instanceof PitchBendVoiceEvent) {
            if ((outFormat.equals("MA1")) || (outFormat.equals("MA2"))) {
                // The MA1/MA2 pitch bend carries only the MSB, so the LSB is dropped. A bend with
                // LSB 5 and MSB 64 becomes a PitchBendEvent with value 64.
                return new PitchBendEvent(
                        ((PitchBendVoiceEvent) this).getChannel(),
                        ((PitchBendVoiceEvent) this).getMsb());
            } else if ((outFormat.equals("MA3")) || (outFormat.equals("MA5"))) {
                // The Mobile form keeps both bytes, so MA3/MA5 bends keep their full resolution.
                return new MobilePitchBendEvent(
                        ((PitchBendVoiceEvent) this).getChannel(),
                        ((PitchBendVoiceEvent) this).getLsb(),
                        ((PitchBendVoiceEvent) this).getMsb());
            }
        }
        // The SysEx payload is passed through unchanged to either SMAF form.
        if (this instanceof SysExEvent) {
            if ((outFormat.equals("MA1")) || (outFormat.equals("MA2"))) {
                return new com.norvitra.rtcreator.sound.smaf.events.SysExEvent(((SysExEvent) this).getContents());
            } else if ((outFormat.equals("MA3")) || (outFormat.equals("MA5"))) {
                return new MobileSysExEvent(((SysExEvent) this).getContents());
            }
        }
        if (this instanceof ControllerChangeVoiceEvent) {
            if ((outFormat.equals("MA1")) || (outFormat.equals("MA2"))) {
                // MA1/MA2 has no generic controller event, so only controller numbers 0, 1, 7, 10
                // and 11 are mapped, each to its own event class. For example, controller 7 with
                // value 100 becomes a VolumeEvent with value 100. Any other number leaves the
                // switch and falls through to null, because the MA3/MA5 test below fails for these
                // formats.
                switch (((ControllerChangeVoiceEvent) this).getControllerNumber()) {
                    case 0:
                        return new BankSelectEvent(
                                ((ControllerChangeVoiceEvent) this).getChannel(),
                                ((ControllerChangeVoiceEvent) this).getControllerValue());
                    case 1:
                        return new ModulationEvent(
                                ((ControllerChangeVoiceEvent) this).getChannel(),
                                ((ControllerChangeVoiceEvent) this).getControllerValue());
                    case 7:
                        return new VolumeEvent(
                                ((ControllerChangeVoiceEvent) this).getChannel(),
                                ((ControllerChangeVoiceEvent) this).getControllerValue());
                    case 10:
                        return new PanEvent(
                                ((ControllerChangeVoiceEvent) this).getChannel(),
                                ((ControllerChangeVoiceEvent) this).getControllerValue());
                    case 11:
                        return new ExpressionEvent(
                                ((ControllerChangeVoiceEvent) this).getChannel(),
                                ((ControllerChangeVoiceEvent) this).getControllerValue());
                }
            }
            // MA3/MA5 has a generic control-change event, so every controller number is kept, not
            // just the five mapped above.
            if ((outFormat.equals("MA3")) || (outFormat.equals("MA5"))) {
                return new MobileControlChangeEvent(
                        ((ControllerChangeVoiceEvent) this).getChannel(),
                        ((ControllerChangeVoiceEvent) this).getControllerNumber(),
                        ((ControllerChangeVoiceEvent) this).getControllerValue());
            }
        }
        // Reached for unknown formats, for unmapped MA1/MA2 controllers, and for any other event
        // type.
        return null;
    }
}
