/*
 * Converts SMAF events back into scalable polyphonic MIDI events; getForSMAFEvent returns the
 * object itself, whatever format is asked for. getForMIDIEvent tests the runtime type of this
 * against the SMAF event classes in a fixed order. Each match builds a matching spmidi event,
 * casting every field to short. Both the classic and the Mobile variant of an event map to the
 * same MIDI class, so the MA1/MA2 distinction is lost on the way back. Unrecognised types give
 * null.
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
import com.norvitra.rtcreator.sound.smaf.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.SysExEvent;
import com.norvitra.rtcreator.sound.smaf.events.VolumeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;

public class GenericSMAFEvent implements GenericEvent {
    public GenericMIDIEvent getForMIDIEvent() {
        if (this instanceof ProgramChangeEvent) {
            return new com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent(
                    (short) ((ProgramChangeEvent) this).getChannel(),
                    (short) ((ProgramChangeEvent) this).getProgram());
        }
        if (this instanceof MobileProgramChangeEvent) {
            return new com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent(
                    (short) ((MobileProgramChangeEvent) this).getChannel(),
                    (short) ((MobileProgramChangeEvent) this).getProgram());
        }
        // The classic SMAF pitch bend holds one value, so the LSB is set to 0 and that value
        // becomes the MSB. A PitchBendEvent with pitch 64 becomes LSB 0, MSB 64, so a MIDI bend
        // with a non-zero LSB does not survive a round trip through MA1/MA2.
        if (this instanceof PitchBendEvent) {
            return new PitchBendVoiceEvent(
                    (short) ((PitchBendEvent) this).getChannel(),
                    (short) 0,
                    (short) ((PitchBendEvent) this).getPitch());
        }
        if (this instanceof MobilePitchBendEvent) {
            return new PitchBendVoiceEvent(
                    (short) ((MobilePitchBendEvent) this).getChannel(),
                    (short) ((MobilePitchBendEvent) this).getLsb(),
                    (short) ((MobilePitchBendEvent) this).getMsb());
        }
        // The spmidi SysExEvent is built empty and then filled, because its contents are set
        // through setContents rather than a constructor.
        if (this instanceof SysExEvent) {
            com.norvitra.rtcreator.sound.spmidi.events.SysExEvent res = new com.norvitra.rtcreator.sound.spmidi.events.SysExEvent();
            res.setContents(((SysExEvent) this).getData());
            return res;
        }
        if (this instanceof MobileSysExEvent) {
            com.norvitra.rtcreator.sound.spmidi.events.SysExEvent res = new com.norvitra.rtcreator.sound.spmidi.events.SysExEvent();
            res.setContents(((MobileSysExEvent) this).getData());
            return res;
        }
        // The Mobile control change already carries its controller number, so it is copied as is.
        if (this instanceof MobileControlChangeEvent) {
            return new ControllerChangeVoiceEvent(
                    (short) ((MobileControlChangeEvent) this).getChannel(),
                    (short) ((MobileControlChangeEvent) this).getNumber(),
                    (short) ((MobileControlChangeEvent) this).getValue());
        }
        // Each classic controller event implies its controller number: bank select 0, modulation
        // 1, pan 10, volume 7 and expression 11. These match the numbers GenericMIDIEvent uses in
        // the opposite direction, so these five controllers round-trip. Example: a PanEvent with
        // position 64 becomes controller 10 with value 64.
        if (this instanceof BankSelectEvent) {
            return new ControllerChangeVoiceEvent(
                    (short) ((BankSelectEvent) this).getChannel(),
                    (short) 0,
                    (short) ((BankSelectEvent) this).getBankNumber());
        }
        if (this instanceof ModulationEvent) {
            return new ControllerChangeVoiceEvent(
                    (short) ((ModulationEvent) this).getChannel(),
                    (short) 1,
                    (short) ((ModulationEvent) this).getModulation());
        }
        if (this instanceof PanEvent) {
            return new ControllerChangeVoiceEvent(
                    (short) ((PanEvent) this).getChannel(),
                    (short) 10,
                    (short) ((PanEvent) this).getPosition());
        }
        if (this instanceof VolumeEvent) {
            return new ControllerChangeVoiceEvent(
                    (short) ((VolumeEvent) this).getChannel(),
                    (short) 7,
                    (short) ((VolumeEvent) this).getVolume());
        }
        if (this instanceof ExpressionEvent) {
            return new ControllerChangeVoiceEvent(
                    (short) ((ExpressionEvent) this).getChannel(),
                    (short) 11,
                    (short) ((ExpressionEvent) this).getData());
        }
        // Null for any SMAF event type not listed above, so callers must check before use.
        return null;
    }

    public GenericSMAFEvent getForSMAFEvent(String outFormat) {
        return this;
    }
}
