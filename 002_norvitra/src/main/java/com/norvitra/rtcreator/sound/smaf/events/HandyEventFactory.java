/*
 * Decodes one event at a time from a byte stream, and writes the delta times and end marker that
 * go between events. createEvent reads a lead byte and branches on it: 0 starts a control event,
 * 255 starts a NOP or system-exclusive event, and every other value is a note. After each call the
 * inherited bytesRead field holds how many bytes that event used, so a caller must read it through
 * getBytesRead before the next createEvent overwrites it. Delta times use the variable-length
 * helpers in SMAFConstants for reading, sizing and writing.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.sound.smaf.SMAFConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * HandyEventFactory class.
 */
public class HandyEventFactory extends EventFactory {
    public HandyEventFactory() {
    }

    public int getDeltaTime(DataInputStream readStream) throws IOException {
        return SMAFConstants.readSmafVarLength(readStream);
    }

    public int getDeltaTimeLength(int deltaTime) {
        return SMAFConstants.smafVarLengthBytes(deltaTime);
    }

    public int writeDeltaTime(int deltaTime, DataOutputStream writeStream)
        throws IOException {
        return SMAFConstants.writeSmafVarLength(deltaTime, writeStream);
    }

    public void writeEOS(DataOutputStream writeStream)
        throws IOException {
        writeStream.write(SMAFConstants.END_OF_SEQUENCE);
    }

    public SMAFEvent createEvent(DataInputStream stream)
    	throws IOException {
        SMAFEvent event = null;
        int b1 = stream.readUnsignedByte();
        switch (b1) {
            case 0: {
                b1 = stream.readUnsignedByte();

                // The second byte packs the channel in its top two bits and the event type in its
                // low six.
                int channel = b1 >> 6;
                b1 = b1 & 0x3f;
                int b2;
                switch (b1) {
                    // Each type listed explicitly is a long form that carries its value in a third
                    // byte, for 3 bytes in total.
                    case 59: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new ExpressionEvent(channel, b2);
                            break;
                        }
                    case 52: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new PitchBendEvent(channel, b2);
                            break;
                        }
                    case 51: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new ModulationEvent(channel, b2);
                            break;
                        }
                    case 50: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;

                            // Values above 128 become negative shifts, so 129 gives -1 and 130
                            // gives -2; 128 and below stay as read.
                            if (b2 > 128) {
                                b2 = 128 - b2;
                            }

                            event = new OctaveShiftEvent(channel, b2);

                            break;
                        }
                    case 48: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new ProgramChangeEvent(channel, b2);
                            break;
                        }
                    case 49: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new BankSelectEvent(channel, b2);

                            break;
                        }
                    case 55: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new VolumeEvent(channel, b2);
                            break;
                        }
                    case 58: {
                            b2 = stream.readUnsignedByte();
                            bytesRead = 3;
                            event = new PanEvent(channel, b2);
                            break;
                        }
                    default: {
                    	// Short form: high nibble is the event type,
                    	// low nibble carries the value
                        b2 = b1 & 0x0f;
                        // Short forms use only the lead byte and this byte.
                        bytesRead = 2;
                        // Since the type is six bits, the high nibble is 0 to 3. Type 3 covers the
                        // 6-bit values not matched as long forms above, and it is rejected.
                        switch (b1 >> 4) {
                        case 0: {
                            // A value of 1 means 0; otherwise the expression is ((v + 2) << 3) -
                            // 1, so 5 gives 55 and 15 gives 135.
                            b2 = (b2 == 1) ? 0 : (((b2 + 2) << 3) - 0x01);
                            event = new ExpressionEvent(channel, b2);
                        	break;
                        }
                        case 1: {
                            // The 4-bit value is scaled by 8, so 4 gives 32.
                            event = new PitchBendEvent(channel, b2 << 3);
                            break;
                        }
                        case 2: {
                            // Values below 12 scale as (v - 1) * 8, so 3 gives 16. From 12 up the
                            // value is (v - 6) * 16, so 12 gives 96, while 14 and 15 exceed 127
                            // and are clamped.
                            b2 = (b2 < 12) ? (b2 - 1) << 3
                                           : (b2 - 6) << 4;
                            if (b2 > 127) {
                                b2 = 127;
                            }
                            event = new ModulationEvent(channel, b2);
                        	break;
                        }
                        default: {
                            throw new RingtoneParseException();
                        }
                        }
                    }
                }
                break;
                }
            case 255: {
                b1 = stream.readUnsignedByte();
                // Only second bytes 0 and 240 produce an event; any other value leaves event null.
                if (b1 == 0) {
                    bytesRead = 2;
                    event = new NOPEvent();
                } else if (b1 == 240) {
                    SysExEvent sexe = new SysExEvent();
                    // The SysEx parser reports the bytes it consumed after the two prefix bytes.
                    bytesRead = 2 + sexe.parse(stream);
                    event = sexe;
                }
                break;
                }
            default: {
                // A note byte packs the channel in bits 7-6, the scale in bits 5-4 and the note in
                // bits 3-0, so 0x95 gives channel 2, scale 1 and note 5.
                int channel = (b1 & 0xC0) >> 6;
                int scale = (b1 & 0x30) >> 4;
                int nn = b1 & 0x0F;
                int gateTime = SMAFConstants.readSmafVarLength(stream);
                // The byte count is the one note byte plus smafVarLengthBytes computed from the
                // decoded gate time.
                bytesRead = 1 + SMAFConstants.smafVarLengthBytes(gateTime);
                event = new HandyNoteEvent(channel, scale, nn, gateTime);
                break;
            }
        }
        return event;
    }    
}
