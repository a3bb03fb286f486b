package com.norvitra.rtcreator.sound.spmidi;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.io.SynchsafeInteger;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.SpecialTimeNote;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.TimeTable;
import com.norvitra.rtcreator.VibraPart;
import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.AftertouchVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ChannelKeyVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.EndTrackMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.Event;
import com.norvitra.rtcreator.sound.spmidi.events.KeySigMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.MIDIChannelMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.MIPSysExEvent;
import com.norvitra.rtcreator.sound.spmidi.events.MasterVolumeSysExEvent;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOffVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOnVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.OtherMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.SMPTEOffsetMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.SeqNumMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.TempoMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.TextMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.TimeSigMetaEvent;
import com.norvitra.rtcreator.sound.spmidi.events.VoiceEvent;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * SP-MIDI data container.
 */
public class SPMIDIFile {
    /**
     * MIDI header: "MThd" (0x4d 0x54 0x68 0x64)
     */
    private static final byte[] MThd = new byte[]{
        (byte)0x4d, (byte)0x54, (byte)0x68, (byte)0x64
    };

    /**
     * MIDI track header: "MTrk" (0x4d 0x54 0x72 0x6b)
     */
    private static final byte[] MTrk = new byte[]{
        (byte)0x4d, (byte)0x54, (byte)0x72, (byte)0x6b
    };

    /**
     * Pulses Per Quarter Notes. Derived from timing/division.
     */
    private short ppqn;

    /**
     * Tempo. Derived from the first "Set Tempo" META event found.
     */
    private int tempo;

    /**
     * MIDI format.
     */
    private short format;

    /**
     * MIDI tracks.
     */
    private SPMIDITrack[] tracks = new SPMIDITrack[0];

    /**
     * Top 8 bits of the timing parameter.
     */
    private short smpte;

    /**
     * Bottom 8 bits of the timing parameter.
     */
    private short tpframe;

    /** Tempo table. Used while parsing tempo events. */
    private TimeTable tempoTable = new TimeTable();
    /** Master volume table. Used while parsing master volume events. */
    private TimeTable volumeTable = new TimeTable();
    /**
     * Channel volume assumed until a controller 7 event is seen, and restored by controller 121.
     */
    private static final int DEFAULT_CHANNEL_VOLUME = 100;

    /** Default master volume level.*/
    private static final byte[] DEFAULT_MASTER_VOLUME = {
            0x7f, 0x7f
    };

    /**
     * Constructor.
     */
    public SPMIDIFile() {
    }

    /**
     * Constructor. Parses the given MIDI to create the SPMIDIFile.
     *
     * @param midi The MIDI to parse; must be non-null
     * @throws RingtoneParseException If the given MIDI cannot be parsed
     */
    public SPMIDIFile(byte[] midi) throws RingtoneParseException {
        parse(midi);
    }

    /**
     * Returns the pulses per quarter note count.
     *
     * @return The pulses per quarter note count
     */
    public short getPpqn() {
        return ppqn;
    }

    /**
     * Sets the pulses per quarter note count.
     *
     * @param ppqn The new pulses per quarter note count
     */
    public void setPpqn(short ppqn) {
        this.ppqn = ppqn;
    }

    /**
     * Gets tempo value.
     *
     * @return tempo in microseconds
     */
    public int getTempo() {
        return tempo;
    }

    /**
     * Sets tempo value.
     *
     * @param tempo tempo in microseconds
     */
    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    /**
     * Parses the given MIDI.
     *
     * @param midi
     *            The MIDI data to parse; must be non-null
     * @throws RingtoneParseException
     *             If the given MIDI cannot be parsed
     * @throws NullPointerException
     *             If the given <code>midi</code> array is <code>null</code>
     */
    public void parse(byte[] midi) throws RingtoneParseException {
        int i = 0,
            headerPos = 0;

        // find the last MThd header
        for (int j = 0; j < midi.length - 3; j++) {
            if (midi[j]     == 0x4d
                    && midi[j + 1] == 0x54
                    && midi[j + 2] == 0x68
                    && midi[j + 3] == 0x64) {
                headerPos = j;
            }
        }
        i += headerPos;

        // parse header
        i += parseHeader(midi, i);

        // locate first track (skipping extra data, if any).
        i += skipExtraData(midi, i);

        // parse remaining tracks
        for (int track = 0; track < tracks.length; track++) {
            try {
                // Each call advances i past one whole chunk. A RingtoneParseException aborts the
                // whole parse. Any other failure leaves i unchanged, and the next track is read
                // from the same offset.
                i += parseTrack(midi, i, track);
            } catch (RingtoneParseException e) {
                throw e;
            } catch (Exception ex) {
                // ignore malformed track
            }
        }
    }

    /**
     * Skips data until the next "MTrk" header.
     *
     * @param midi midi data
     * @param offset start position
     * @return number of bytes skipped
     */
    private int skipExtraData(byte[] midi, int offset) {
        int skipped;
        // Counts bytes up to the first "MTrk" at or after offset. If there is none, counting stops
        // 3 bytes before the end.
        for (skipped = 0; offset + skipped + 3 < midi.length
                && !NumericUtils.arraysMatch(midi, MTrk, offset + skipped); skipped++) {
        }
        return skipped;
    }

    /**
     * Parses header for the converted MIDI. Parsing begins at the specified offset.
     *
     * @param midi midi data to parse
     * @param offset header start position
     * @return number of bytes consumed by parsing the header
     * @throws RingtoneParseException
     */
    private int parseHeader(byte[] midi, int offset) throws RingtoneParseException {
        int pos = offset;

        // Data shorter than 12 bytes is refused before any field is read.
        if (midi == null || midi.length < 12) {
            throw new RingtoneParseException("Empty MIDI file specified");
        }

        if (!NumericUtils.arraysMatch(midi, MThd, offset)) {
            throw new RingtoneParseException("Invalid MIDI header provided");
        }
        // The 4-byte header length that follows is skipped without being read. Any longer header
        // body is passed over later by skipExtraData, which searches for "MTrk".
        pos += MThd.length;

        // skip header size
        pos += 4;

        // read format code
        try {
            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(NumericUtils.partOfArray(midi, pos))
            );

            format = dis.readShort();
            pos += 2;

            // read total tracks number
            int tracksNumber = dis.readUnsignedShort();
            // 0 or more than 16 tracks is refused unless incomplete MIDI is allowed. In that case
            // the array takes the count as read, so 0 means no track is parsed.
            if (tracksNumber == 0 || tracksNumber > 16) {
                if (!Environment.isIncompleteMidiAllowed()) {
                    throw new RingtoneParseException(tracksNumber
                            + " track(s) is/are not allowed for this MIDI format");
                } else {
                    tracks = new SPMIDITrack[tracksNumber];
                }
            } else {
                tracks = new SPMIDITrack[tracksNumber];
            }
            pos += 2;

            // read timing/division
            short division = dis.readShort();

            if (division < 0) {
                // SMPTE
                ppqn = -1;
                // A negative division means SMPTE timing. The shift is arithmetic, so smpte keeps
                // the sign. Example: 0xE728 gives smpte -25 and tpframe 40.
                smpte = (short)(division >> 8);
                tpframe = (short)(division & 0x00ff);
            } else {
                // Ticks per Quarter Note
                ppqn = division;
                // A division of 0 is stored as 480.
                if (ppqn == 0) {
                    ppqn = 480;
                }
                // -1 marks the SMPTE fields as unused, just as ppqn -1 does in the SMPTE branch.
                // convertHeader picks the branch by the sign of ppqn.
                smpte = -1;
                tpframe = -1;
            }
        } catch (IOException ex) {
            throw new RingtoneParseException(ex.getMessage());
        }
        pos += 2;

        // A valid header always consumes 14 bytes: 4 for "MThd", 4 for the length, 2 for the
        // format, 2 for the track count and 2 for the division.
        return pos - offset;
    }

    /**
     * Returns midi format.
     *
     * @return format
     */
    public short getFormat() {
        return format;
    }

    /**
     * Sets midi format.
     *
     * @param format midi format
     */
    public void setFormat(short format) {
        this.format = format;
    }

    /**
     * Returns the tracks contained in this MIDI file.
     *
     * @return The tracks contained in this MIDI file
     */
    public SPMIDITrack[] getTracks() {
        return tracks;
    }

    /**
     * Sets the tracks contained in this MIDI file.
     *
     * @param tracks tracks contained in this MIDI
     */
    public void setTracks(SPMIDITrack[] tracks) {
        this.tracks = tracks;
    }

    /**
     * Returns the SMPTE format.
     *
     * @return The SMPTE format
     */
    public short getSmpte() {
        return smpte;
    }

    /**
     * Sets the SMPTE format.
     *
     * @param smpte The SMPTE format to set
     */
    public void setSmpte(short smpte) {
        this.smpte = smpte;
    }

    /**
     * Returns the MIDI time parameter.
     *
     * @return The MIDI time parameter
     */
    public short getTpframe() {
        return tpframe;
    }

    /**
     * Sets the MIDI time parameter.
     *
     * @param tpframe The MIDI time parameter to set
     */
    public void setTpframe(short tpframe) {
        this.tpframe = tpframe;
    }

    /**
     * Parses a single track into a <code>SPMIDITrack</code> object.
     *
     * @param midi MIDI to parse
     * @param offset Offset from which to start parsing
     * @param trackPosition Position of parsed track in the <code>tracks</code> array
     * @return Length of track data in bytes
     * @throws RingtoneParseException If the track is empty
     */
    private int parseTrack(byte[] midi, int offset, int trackPosition)
        throws RingtoneParseException {

        SPMIDITrack track = new SPMIDITrack();
        int track_length = 0;

        // split track event data
        byte[] eventData = NumericUtils.partOfArray(midi, offset);
        // An empty remainder is the only failure raised out of this method. Any later failure is
        // caught below.
        if (eventData.length == 0) {
            throw new RingtoneParseException("Empty track found!");
        }

        try {
            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(eventData)
            );

            // read "MTrk" header
            byte[] mtrkHeaderBuff = new byte[MTrk.length];
            dis.read(mtrkHeaderBuff);
            if (!NumericUtils.arraysMatch(MTrk, mtrkHeaderBuff)) {
                throw new RingtoneParseException("Bad MIDI track header");
            }
            track_length += 4;

            // read track size
            dis.read(mtrkHeaderBuff);
            // The 32-bit big-endian chunk size, e.g. 00 00 01 2C gives 300. A size with the top
            // bit set comes out negative, and the track then gets no events.
            int trackSize =
                  (NumericUtils.getPositiveFromByte(mtrkHeaderBuff[0]) << 24)
                + (NumericUtils.getPositiveFromByte(mtrkHeaderBuff[1]) << 16)
                + (NumericUtils.getPositiveFromByte(mtrkHeaderBuff[2]) << 8)
                + NumericUtils.getPositiveFromByte(mtrkHeaderBuff[3]);
            track_length += 4;
            // The caller steps 8 + trackSize bytes to the next chunk, however many events were
            // actually decoded.
            track_length += trackSize;

            // read track events
            short prevStatus = -1;
            int t = 0;
            Event event;
            do {
                // Reading stops once t reaches trackSize - 1 or after an end-of-track event. A
                // zero or negative size yields no events.
                if (trackSize <= 0) {
                    break;
                }

                event = null;

                // read time offset
                int timeOffset = NumericUtils.readVarLength(dis);
                // t counts the delta's length as recomputed from its value. In standard encoding a
                // delta of 200 takes 2 bytes (0x81 0x48).
                int offsetLength = NumericUtils.varLengthBytes(timeOffset);
                t += offsetLength;

                // read status byte
                short status = (short)dis.readUnsignedByte();
                t++;

                switch (status) {
                    case 0xff: {
                        // read type byte
                        byte type = dis.readByte();
                        t++;

                        // Meta types 1..15 are read as text. Types 1..7 keep their type as ID and
                        // types 8..15 become ID 1. t counts the string length plus the bytes of
                        // its length field.
                        if (type > 0 && type <= 15) {
                            // text events
                            event = SPMIDIHelper.createTextMetaEvent(dis);
                            int length = ((TextMetaEvent)event).getText().length();
                            t += length + NumericUtils.varLengthBytes(length);
                            // set ID value in retrieved text event
                            ((TextMetaEvent)event).setID(
                                (type < 8) ? (short)type : (short)1
                            );
                        } else {
                            // other events
                            switch (type) {
                                // Fixed layout: a length byte, not checked, then a 2-byte
                                // big-endian number.
                                case 0x00: {
                                    // sequence number
                                    dis.readByte(); //skip length byte
                                    t++;
                                    short sequence_ID = dis.readShort(); //ID of sequence number
                                    t += 2;
                                    event = new SeqNumMetaEvent(sequence_ID);

                                    break;
                                }

                                case 0x20: {
                                    // MIDI channel prefix
                                    event = new MIDIChannelMetaEvent();
                                    dis.readByte();
                                    short channel = (short)dis.readByte();
                                    t += 2;
                                    ((MIDIChannelMetaEvent)event).setChannel(channel);
                                    break;
                                }

                                case 0x2f: {
                                    // end of track
                                    event = new EndTrackMetaEvent();
                                    dis.readByte(); //skip one unnecessary 00h byte
                                    t++;
                                    break;
                                }

                                // The three bytes form the microseconds per quarter note, e.g. 07
                                // A1 20 gives 500000.
                                case 0x51: {
                                    // tempo
                                    event = new TempoMetaEvent();
                                    // read length byte
                                    dis.readByte();
                                    t++;
                                    // read tempo
                                    int tempoMillis =
                                          (NumericUtils.getPositiveFromByte(dis.readByte()) << 16)
                                        + (NumericUtils.getPositiveFromByte(dis.readByte()) << 8)
                                        + NumericUtils.getPositiveFromByte(dis.readByte());
                                    t += 3;
                                    ((TempoMetaEvent)event).setTempoMS(tempoMillis);
                                    break;
                                }

                                case 0x54: {
                                    // smpte offset
                                    event = new SMPTEOffsetMetaEvent();
                                    dis.readByte();
                                    t++;

                                    byte[] offsetData = new byte[5];
                                    // t grows by the bytes actually read, which can be fewer than
                                    // the array size near the end of the data.
                                    t += dis.read(offsetData);
                                    ((SMPTEOffsetMetaEvent)event).setSmpteOffset(
                                          offsetData[0],
                                          offsetData[1],
                                          offsetData[2],
                                          offsetData[3],
                                          offsetData[4]
                                          );
                                    break;
                                }

                                case 0x58: {
                                    // time signature
                                    event = new TimeSigMetaEvent();
                                    dis.readByte();
                                    t++;

                                    // The second byte is a power of two, e.g. 2 gives a
                                    // denominator of 4.
                                    byte[] sigData = new byte[4];
                                    t += dis.read(sigData);
                                    ((TimeSigMetaEvent)event).setNumerator(sigData[0]);
                                    ((TimeSigMetaEvent)event).setDenominator(
                                        (short)(1 << sigData[1])
                                    );
                                    ((TimeSigMetaEvent)event).setCpmt(sigData[2]);
                                    ((TimeSigMetaEvent)event).setNpc(sigData[3]);
                                    break;
                                }

                                case 0x59: {
                                    // key signature
                                    event = new KeySigMetaEvent();
                                    dis.readByte();
                                    t++;

                                    byte[] keyData = new byte[2];
                                    t += dis.read(keyData);
                                    ((KeySigMetaEvent)event).setSharpFlats(keyData[0]);
                                    ((KeySigMetaEvent)event).setKey(keyData[1]);
                                    break;
                                }

                                default: {
                                    // unknown
                                    event = new OtherMetaEvent();
                                    int len2 = NumericUtils.readVarLength(dis);
                                    t += NumericUtils.varLengthBytes(len2);
                                    // A length beyond the bytes left raises an IOException. The
                                    // catch below then ends the track with the events read so far.
                                    if (len2 < 0 || len2 > dis.available()) {
                                        throw new IOException("Invalid meta event length: " + len2);
                                    }
                                    byte[] data = new byte[len2];
                                    dis.read(data);
                                    t += data.length;
                                    ((OtherMetaEvent)event).setEventData(data);
                                }
                            }   // end inner switch
                        }       // end if(type > 0 && type <= 15)
                        break;
                    }
                    case 0xf0: {
                        // system exclusive message
                        int[] tmpBuff = new int[1];
                        event = SPMIDIHelper.createSysExEvent(dis, status, tmpBuff);
                        t += tmpBuff[0];
                        // Sysex cancels running status, so a following data byte is not read as a
                        // voice message.
                        prevStatus = -1;
                        break;
                    }
                    case 0xf7: {
                        // end of sysex
                        int[] tmpBuff = new int[1];
                        event = SPMIDIHelper.createSysExEvent(dis, status, tmpBuff);
                        t += tmpBuff[0];
                        prevStatus = -1;
                        break;
                    }
                    default: {
                        // A byte below 128 where a status is expected is running status. It is the
                        // first data byte, and prevStatus supplies the message type and channel.
                        // With no voice status remembered (-1, also after sysex), nothing more is
                        // read and no event is made.
                        if (status >= 0 && status < 128) {
                            // Data byte received let's take preceding status into account
                            if (prevStatus >= 128 && prevStatus <= 143) {
                                // note off
                                short channel = (short)(prevStatus & 0x0f);
                                short velocity = (short)dis.readUnsignedByte();
                                event = new NoteOffVoiceEvent(channel, status, velocity);
                                t++;
                            } else if (prevStatus >= 144 && prevStatus <= 159) {
                                // note on
                                short channel = (short)(prevStatus & 0x0f);
                                short velocity = (short)dis.readUnsignedByte();
                                event = new NoteOnVoiceEvent(channel, status, velocity);
                                t++;
                            } else if (prevStatus >= 160 && prevStatus <= 175) {
                                // aftertouch
                                short channel = (short)(prevStatus & 0x0f);
                                short aftertouch = (short)dis.readUnsignedByte();
                                event = new AftertouchVoiceEvent(channel, status, aftertouch);
                                t++;
                            } else if (prevStatus >= 176 && prevStatus <= 191) {
                                // control change
                                short channel = (short)(prevStatus & 0x0f);
                                short controllerValue = (short)dis.readUnsignedByte();
                                event = new ControllerChangeVoiceEvent(channel, status, controllerValue);
                                t++;
                            } else if (prevStatus >= 192 && prevStatus <= 207) {
                                // program change
                                event = new ProgramChangeEvent((short)(prevStatus & 0x0f), status);
                            } else if (prevStatus >= 208 && prevStatus <= 223) {
                                // aftertouch for the whole channel
                                event = new ChannelKeyVoiceEvent((short)(prevStatus & 0x0f), status);
                            } else if (prevStatus >= 224 && prevStatus <= 239) {
                                // pitch bend
                                short channel = (short)(prevStatus & 0x0f);
                                short bend = (short)dis.readUnsignedByte();
                                event = new PitchBendVoiceEvent(channel, status, bend);
                                t++;
                            }

                        } else if (status >= 192 && status <= 207) {
                            // program change
                            event = SPMIDIHelper.createProgramChangeEvent(dis, (short)(status & 0x0f));
                            t++;
                            prevStatus = status;
                        } else if (status >= 208 && status <= 223) {
                            // aftertouch for whole channel
                            short channel = (short)(status & 0x0f);
                            short pressure = (short)dis.readUnsignedByte();
                            t++;
                            event = new ChannelKeyVoiceEvent(channel, pressure);
                            prevStatus = status;
                        } else if ((status >= 128 && status <= 191) || (status >= 224 && status <= 239)) {
                            // note off/on, aftertouch, controller change and pitch bend
                            event = SPMIDIHelper.createVoiceEvent(dis, status);
                            t += 2;
                            prevStatus = status;
                        }
                    }
                }   // end switch

                // Only decoded events are stored, with their delta time as read.
                if (event != null) {
                    // set delta time
                    event.setTime(timeOffset);
                    track.getEvents().add(event);
                }
            } while(t < trackSize - 1 && !(event instanceof EndTrackMetaEvent));
        } catch (Exception ex) {
            // keep the events parsed so far
        }
        // The slot is filled even when decoding stopped early, so the track keeps whatever was
        // read.
        tracks[trackPosition] = track;
        return track_length;
    }

    public byte[] convert() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            convertHeader(dos);
            for (int i = 0; i < tracks.length; i++) {
                convertTrack(dos, tracks[i]);
            }
        } catch (IOException e) {
            // An IOException is printed, and the bytes written up to that point are returned.
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    private void convertHeader(DataOutputStream dos) throws IOException {
        dos.write(MThd);
        dos.writeInt(6);
        dos.writeShort(format);
        // The count comes from the array length, so every entry must be non-null for convertTrack.
        dos.writeShort(tracks.length);
        short division = ppqn;
        if(division < 0) {
            // Rebuilds the SMPTE division from the two parts. Example: tpframe 40 and smpte -25
            // give 40 - 6400 = -6360, which is 0xE728 again.
            division = (short)(tpframe + (smpte << 8));
        }
        dos.writeShort(division);
    }

    private void convertTrack(DataOutputStream dos, SPMIDITrack track) throws IOException {
        dos.write(MTrk);
        byte[] buff = track.convert();
        // Length of the encoded body only, without the 8 header bytes.
        dos.writeInt(buff.length);
        dos.write(buff);
    }

    public void print() {
        System.out.println("PPQN = " + ppqn);
        System.out.println("tempo = " + tempo);
        System.out.println("format = " + format);
        System.out.println("tracks.length = " + tracks.length);
        System.out.println("smpte = " + smpte);
        System.out.println("tpframe = " + tpframe);
        for (int i=0; i<tracks.length; i++) {
            System.out.println("Track " + i);
            tracks[i].print();
        }
    }

    /**
     * Limits the size of this MIDI file to <code>size</code> bytes.
     *
     * @param size The necessary size of the output MIDI file
     */
    public void limit(int size) {
        // get MIDI header size
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            convertHeader(dos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // size becomes the budget left after the 14-byte header.
        size -= baos.toByteArray().length;

        // Files of any other format are left untouched.
        if (format == 0) {
            limitFormat0(size);
        } else if (format == 1) {
            limitFormat1(size);
        }
    }

    /**
     * Limits the size of this MIDI file to <code>size</code> bytes in case the destination SP-MIDI file is Format 0
     *
     * @param size The necessary size of the output MIDI file
     */
    private void limitFormat0(int size) {
        final int trackHeaderSize = 8;
        // 8 bytes are for the "MTrk" tag and the chunk length. Only track 0 is kept, and with no
        // room left it holds just an end-of-track.
        size -= trackHeaderSize;
        SPMIDITrack[] tmp = new SPMIDITrack[1];
        // Create an empty track if there is no room left
        if (size <= 0) {
            tmp[0] = new SPMIDITrack();
            tmp[0].append(0, new EndTrackMetaEvent());
        } else {
            tmp[0] = tracks[0].limit(size);
        }
        tracks = tmp;
    }

    /**
     * Limits the size of this MIDI file to <code>size</code> bytes in case the destination SP-MIDI file is Format 1
     *
     * @param size The necessary size of the output MIDI file
     */
    private void limitFormat1(int size) {
        SPMIDITrack[] tmp = new SPMIDITrack[tracks.length];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = new SPMIDITrack();
        }

        // add EndTrack event
        Event endTrackEvent = new EndTrackMetaEvent();
        // Each track reserves 8 bytes for its chunk header, plus the encoded end-of-track and 1
        // byte for its delta. If nothing is left after that, every track ends up with no events at
        // all.
        size -= (8 + endTrackEvent.encode().length + 1) * tracks.length;

        if (size > 0) {
            // create a Set for each track
            Set[] notes = new Set[tracks.length];
            for (int i = 0; i < tmp.length; i++) {
                notes[i] = new HashSet();
            }

            // initialize arrays
            int[] newOffsets = new int[tracks.length];
            Arrays.fill(newOffsets, 0);
            short[] prevStatuses = new short[tracks.length];
            Arrays.fill(prevStatuses, (short)-1);
            int[] eventPointers = new int[tracks.length];
            Arrays.fill(eventPointers, 0);
            int[] currentTime = new int[tracks.length];
            Arrays.fill(currentTime, 0);

            boolean end = false;
            // parse tracks
            while (size > 0 && !end) {
                // find min time
                int min = Integer.MAX_VALUE;
                int trackNum = 0;
                end = true;
                for (int i = 0; i < tracks.length; i++) {
                    // check for track end
                    if (tracks[i].getEvents().size() > eventPointers[i]) {
                        end = false;
                        int t = ((Event)tracks[i].getEvents().elementAt(eventPointers[i])).getTime();
                        if (min > currentTime[i] + t) {
                            min = currentTime[i] + t;
                            trackNum = i;
                        }
                    }
                }

                if (end) {
                    break;
                }

                // get event with min time tag
                Event event = (Event)tracks[trackNum].getEvents().elementAt(eventPointers[trackNum]);
                // t is the budget left after this event's delta-time bytes.
                int t = size - NumericUtils.varLengthBytes(event.getTime());

                // remove status byte for running status
                byte[] eventData = event.encode();
                short status = (short)(eventData[0] & 0x0ff);

                // Channel messages repeating the track's last status byte are costed without it
                // (running status). System messages reset the remembered status.
                if (status >= 0x80 && status <= 0xef) {
                    if (status == prevStatuses[trackNum]) {
                        byte[] data = new byte[eventData.length - 1];
                        System.arraycopy(eventData, 1, data, 0, data.length);
                        eventData = data;
                    } else {
                        prevStatuses[trackNum] = status;
                    }
                }
                if (status >= 0xf0 && status <= 0xf7) {
                    prevStatuses[trackNum] = -1;
                }
                // determine size of this event
                size = t - eventData.length;

                // parse out note events using the limit condition
                if (size > 0
                    || event.getID() == 8
                    || (event.getID() == 9 && ((NoteOnVoiceEvent)event).getVelocity() == 0) ) {

                    // append the event
                    tmp[trackNum].append(event.getTime(), event);
                    if (event.getID() == 9) {
                        if (((NoteOnVoiceEvent)event).getVelocity() != 0) {
                            // add note to set
                            notes[trackNum].add(new Integer(((NoteOnVoiceEvent)event).getKey()));
                            // reserve room for the note release
                            size -= 4;
                        } else {
                            // remove note from set
                            notes[trackNum].remove(new Integer(((NoteOnVoiceEvent)event).getKey()));
                            size += 4;
                        }
                    }
                    if (event.getID() == 8) {
                        // remove note from set
                        notes[trackNum].remove(new Integer(((NoteOffVoiceEvent)event).getKey()));
                    }
                } else {
                    // drop event
                    newOffsets[trackNum] += event.getTime();
                }
                // currentTime holds the absolute tick of the last event taken from each track.
                currentTime[trackNum] = min;
                // increment pointer of the track
                eventPointers[trackNum]++;
            }

            // append remaining events until note off or note on velocity 0 is found
            for (int i = 0; i < tracks.length; i++) {
                // After the budget is spent, only releases of notes still held are appended. The
                // deltas of the skipped events are summed into them, so timing stays right.
                // Example: skipped deltas 10 and 20, then a note off with delta 5, give an
                // appended delta of 35.
                int start = eventPointers[i];
                for (int j = start; tracks[i].getEvents().size() > j; j++) {
                    if (!notes[i].isEmpty()) {
                        Event event = (Event)tracks[i].getEvents().elementAt(j);
                        newOffsets[i] += event.getTime();
                        if (event.getID() == 9 && ((NoteOnVoiceEvent)event).getVelocity() == 0) {
                            // remove note from set
                            notes[i].remove(new Integer(((NoteOnVoiceEvent)event).getKey()));
                            tmp[i].append(newOffsets[i], event);
                            newOffsets[i] = 0;
                        } else if (event.getID() == 8) {
                            // remove note from set
                            notes[i].remove(new Integer(((NoteOffVoiceEvent)event).getKey()));
                            tmp[i].append(newOffsets[i], event);
                            newOffsets[i] = 0;
                        }
                    }
                }
            }


            // append endtrack event to all tracks
            for (int i = 0; i < tmp.length; i++) {
                // All tracks share this one end-of-track instance.
                tmp[i].append(0, endTrackEvent);
            }
        }
        tracks = tmp;
    }

    /**
     * Appends spmidi track to midi file
     */
    public void appendTrack(SPMIDITrack track) {
        int newCount = tracks.length + 1;
        SPMIDITrack[] newTracks = new SPMIDITrack[newCount];
        System.arraycopy(tracks, 0, newTracks, 0, tracks.length);
        newTracks[newCount - 1] = track;
        tracks = newTracks;
    }

    /**
     * Converts MIDI to the PolyRingtone object of the Ringtone Generator library.
     *
     * @return PolyRingtone object representation of the data contained in this
     *  MIDI file.
     */
    public PolyRingtone convertToRingtone() {
        // tempoTable and volumeTable are fields that only gain records. Calling this again, or
        // after getDuration, adds to the records already there.
        PolyRingtone rt = new PolyRingtone();
        Score score = new Score();
        rt.setScore(score);

        short ppqn = getPpqn();
        short smpte = getSmpte();
        short tpframe = getTpframe();
        score.setPpqn(ppqn);
        score.setSmpte(smpte);
        score.setTpframe(tpframe);

        // set format by the number of tracks
        validateFormat();

        // parse master volume track
        parseVolumeMap(tracks);

        // Decided by validateFormat above from the track count, not by the format read from the
        // header.
        if (getFormat() == 1) {
            SPMIDITrack[] transformedTracks = getTracks();

            // track 0 is for sync; general track
            parseTempoMapToRingtone(transformedTracks[0], rt);

            // parse tracks for another tempo events
            parseOtherTempoToRingtone(transformedTracks, rt);

            for (int i = 0; i < transformedTracks.length; i++) {
                try {
                    if (isVibraTrack(transformedTracks[i])) {
                        // check if the track is a vibra track
                        parseVibraTrackToRingtone(transformedTracks[i], rt.getVibraPart());
                    } else {
                        Part part = new Part();
                        // parse the remaining track data
                        parseTrackToRingtone(transformedTracks[i], part, score);
                        // Parts without notes are left out even when they hold events, unlike the
                        // format-0 branch below.
                        if (!part.getNotes().isEmpty()) {
                            // append parsed part to the rt
                            score.append(part);
                        }
                    }
                } catch (Exception ex) {
                    // skip track that cannot be converted
                }
            }
        } else if (getFormat() == 0) {
            SPMIDITrack[] transformedTracks = getTracks();
            // parse track with sync events
            parseTempoMapToRingtone(transformedTracks[0], rt);

            // create parts
            Part[] parts = new Part[24];
            // Parts are indexed by channel. Parsed channels come from the low 4 bits of a status
            // byte, so only 0..15 are used.
            for (int i = 0; i < parts.length; i++) {
                parts[i] = new Part();
            }
            // parse tracks, saving general info into Score object
            parseTrack0ToRingtone(transformedTracks[0], parts, rt);

            // append parts with parsed notes/events to the res
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].getNotes().size() > 0 || parts[i].getEvents().size() > 0) {
                    score.append(parts[i]);
                }
            }
        }
        return rt;
    }

    /**
     * Parses the master volume events of the MIDI container into internal structure.
     *
     * @param tracks
     */
    private void parseVolumeMap(SPMIDITrack[] tracks) {
        // Adding the standard value
        volumeTable.addRecord(0, SynchsafeInteger.decode(DEFAULT_MASTER_VOLUME));

        // Parses master volume track
        for (int m = 0; m < tracks.length; m++) {
            // Each track's time restarts at 0. Master volume events from all tracks share one
            // table keyed by absolute tick.
            int globalTime = 0;
            for (int i = 0; i < tracks[m].getEvents().size(); i++) {
                Event event = (Event)tracks[m].getEvents().get(i);
                globalTime += event.getTime();
                if (event instanceof MasterVolumeSysExEvent) {
                    // Like the default record at tick 0, the two 7-bit bytes decode synchsafe
                    // style: 0x7f, 0x7f gives 127*128 + 127 = 16383, the full level that note
                    // velocities are scaled against.
                    byte[] level = new byte[] {
                            (byte)((MasterVolumeSysExEvent) event).getMSB(),
                            (byte)((MasterVolumeSysExEvent) event).getLSB()
                    };
                    volumeTable.addRecord(globalTime, SynchsafeInteger.decode(level));
                }
            }
        }
        // Shell sort by time.
        List recs = volumeTable.getRecords();
        // Records from several tracks arrive out of time order. The gap halves each pass (n/2,
        // n/4, ..., 1), and records on the same tick may swap order.
        int h = recs.size() / 2;
        while (h > 0) {
            for (int j = h; j < recs.size(); j++) {
                for (int i = j - h; i >= 0
                        && ((TimeTable.Record)recs.get(i)).getTime() > ((TimeTable.Record)recs.get(i + h)).getTime(); i = i - h) {
                    TimeTable.Record val = (TimeTable.Record)recs.get(i);
                    recs.set(i, recs.get(i + h));
                    recs.set(i + h, val);
                }
            }
            h = h / 2;
        }
    }

    /**
     * Sets the format to 1 if there are several tracks, to 0 otherwise.
     */
    private void validateFormat() {
        // A single track is treated as format 0 and several as format 1, whatever the header said.
        short format = getTracks().length > 1 ? (short)1 : (short)0;
        setFormat(format);
    }

    /**
     * Parses the sync track of the MIDI container into <code>PolyRingtone</code> object.
     *
     * @param track
     * @param rt
     */
    private void parseTempoMapToRingtone(SPMIDITrack track, PolyRingtone rt) {
        // init variables with undefined values
        int tempo = -1;
        short numerator = -1,
              denominator = -1,
              cpmt = -1,
              npc = -1,
              key = -1,
              sharpflats = -1,
              iHour = -1,
              iMinute = -1,
              iSecond = -1,
              iFrames = -1,
              iFract = -1;
        String songName = "";

        int globalTime = 0;

        // parse the track, recognizing only sync events
        for (Enumeration enumeration = track.getEvents().elements(); enumeration.hasMoreElements();) {
            Event event = (Event)enumeration.nextElement();

            globalTime += event.getTime();

            // IDs 81, 84, 88 and 89 equal the meta type bytes 0x51, 0x54, 0x58 and 0x59, and the
            // casts match the classes parseTrack builds for them. Fields never set stay -1.
            switch (event.getID()) {
                case 2:
                    // copyright notice
                    rt.setCopyright(((TextMetaEvent)event).getText());
                    break;
                case 3:
                    // sequence track title
                    TextMetaEvent textMetaEvent = (TextMetaEvent)event;
                    if (songName.equals("")) {
                        // The first title wins, but an empty title leaves the name open for a
                        // later one.
                        songName = textMetaEvent.getText();
                    }
                    break;
                case 84:
                    // SMPTE offset
                    SMPTEOffsetMetaEvent offsetMetaEvent = (SMPTEOffsetMetaEvent)event;
                    iHour = offsetMetaEvent.getHour();
                    iMinute = offsetMetaEvent.getMinute();
                    iSecond = offsetMetaEvent.getSecond();
                    iFrames = offsetMetaEvent.getFrames();
                    iFract = offsetMetaEvent.getFract();
                    break;
                case 88:
                    // time signature
                    TimeSigMetaEvent timeSigMetaEvent = (TimeSigMetaEvent)event;
                    numerator = timeSigMetaEvent.getNumerator();
                    denominator = timeSigMetaEvent.getDenominator();
                    cpmt = timeSigMetaEvent.getCpmt();
                    npc = timeSigMetaEvent.getNpc();
                    break;
                case 89:
                    // key signature
                    KeySigMetaEvent keySigMetaEvent = (KeySigMetaEvent)event;
                    sharpflats = keySigMetaEvent.getSharpFlats();
                    key = keySigMetaEvent.getKey();
                    break;
                case 81:
                    // tempo
                    TempoMetaEvent tempoMetaEvent = (TempoMetaEvent)event;
                    if (tempo == -1) {
                        // set tempo once
                        tempo = tempoMetaEvent.getTempoMS();
                        // The first tempo becomes the base, even when it is not at tick 0, and a
                        // ratio 1.0 record goes at tick 0. Later tempos are stored as ratios to
                        // it, e.g. base 500000 then 250000 gives 0.5.
                        tempoTable.addRecord(0, 1.0);
                    } else {
                        tempoTable.addRecord(globalTime, (double)tempoMetaEvent.getTempoMS() / tempo);
                    }
                    break;
            }
        }

        Score score = rt.getScore();

        if (tempo != -1) {
            score.setTempo(tempo);
        } else {
            // With no tempo event, 500000 microseconds per quarter (120 beats per minute) is used
            // with a flat ratio.
            score.setTempo(500000);
            tempoTable.addRecord(0, 1.0);
        }
        score.setNumerator(numerator);
        score.setDenominator(denominator);
        score.setCpmt(cpmt);
        score.setNpc(npc);
        score.setKey(key);
        score.setSharpFlats(sharpflats);
        rt.setSongName(songName);
        score.setSmpteOffset(iHour, iMinute, iSecond, iFrames, iFract);
    }

    /**
     * Parses the track of the MIDI container onto the <code>Part</code> object.
     *
     * @param track
     * @param part
     * @param rt
     */
    private void parseTrackToRingtone(SPMIDITrack track, Part part, Score rt) {
        int globalTime = 0,
            realTimeDuration = 0,
            eventsCounter = 0;
        // channel volume (controller 7), 100 by default
        short channelVolume = DEFAULT_CHANNEL_VOLUME;

        Vector events = track.getEvents();

        // parse events
        for (Enumeration enumeration = events.elements(); enumeration.hasMoreElements();) {
            Event event = (Event)enumeration.nextElement();

            globalTime += event.getTime();
            int vol = (int)Math.round(volumeTable.getValueByTime(globalTime));
            // realTimeDuration is the event's absolute tick adjusted by the tempo ratios, not a
            // duration.
            realTimeDuration = tempoTable.getRealTime(0, globalTime);

            switch (event.getID()) {
                case 9:
                    // note on voice event
                    NoteOnVoiceEvent noteOnEvent = (NoteOnVoiceEvent)event;
                    // retrieve channel from first note
                    short channel = noteOnEvent.getChannel();
                    // set channel for part if it does not have one set up
                    if (part.getChannel() == -1) {
                        part.setChannel(channel);
                    }
                    short key = noteOnEvent.getKey();
                    short velocity = noteOnEvent.getVelocity();
                    if (velocity > 127) {
                        velocity = 127;
                    }
                    if (key > 127) {
                        key = 127;
                    }
                    // A note on with velocity 0 makes no note here. It only serves as the release
                    // that getNoteDuration finds.
                    if (velocity > 0) {
                        int relativeDuration = getNoteDuration(channel, key, events, eventsCounter);
                        int absoluteDuration = tempoTable.getRealTime(globalTime, relativeDuration);
                        short releaseVelocity = getNoteReleaseVelocity(channel, key, events, eventsCounter);
                        // Velocity is scaled by channel volume / 127 and master level / 16383,
                        // with integer truncation. Examples: velocity 127, volume 100 and full
                        // master give 100; velocity 64 under the same settings gives 6400 / 127 =
                        // 50.
                        TimeNote note = new TimeNote(realTimeDuration,
                            key,
                            absoluteDuration,
                            velocity * channelVolume * vol / (127 * 16383),
                            velocity * channelVolume * vol / (127 * 16383),
                            releaseVelocity
                        );

                        if (rt.getTempo() != -1) {
                            note.setTempo(rt.getTempo());
                        } else {
                            note.setTempo(500000.0);
                        }

                        // append note event
                        part.append(note);
                    }
                    break;
                case 12:
                    // program change event
                    ProgramChangeEvent programChangeEvent = (ProgramChangeEvent)event;
                    // retrieve channel from the event
                    part.setChannel(programChangeEvent.getChannel());
                    part.setInstrument(programChangeEvent.getProgram());
                    // append generic event
                    part.append(new TimeEvent(realTimeDuration, programChangeEvent));
                    break;
                case 11:
                    // controller change event
                    ControllerChangeVoiceEvent ccvEvent = (ControllerChangeVoiceEvent)event;
                    // retrieve channel from the event
                    part.setChannel(ccvEvent.getChannel());
                    // Controller 7 sets the channel volume for later notes, and controller 121
                    // restores the default of 100.
                    if (ccvEvent.getControllerNumber() == 7) {
                        channelVolume = ccvEvent.getControllerValue();
                    } else {
                        if (ccvEvent.getControllerNumber() == 121) {
                            channelVolume = DEFAULT_CHANNEL_VOLUME;
                        }
                    }

                    // append generic event
                    part.append(new TimeEvent(realTimeDuration, ccvEvent));
                    break;
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 13:
                case 14:
                    // append generic events
                    part.append(new TimeEvent(realTimeDuration, event));
                    break;
                case 3:
                    // sequence track title
                    TextMetaEvent textMetaEvent = (TextMetaEvent)event;
                    part.setTitle(textMetaEvent.getText());
                    break;
                case 240:
                    if(event instanceof MIPSysExEvent){
                        MIPSysExEvent mipSysExEvent = (MIPSysExEvent)event;
                        // rt here is the Score, which keeps the MIP data.
                        rt.setMips(mipSysExEvent.getChannels(), mipSysExEvent.getMips());
                    }
                    break;
            } // end switch

            eventsCounter++;
        } // end for events
    }

    /**
     * Parses track 0 of the MIDI container into <code>PolyRingtone</code> object parts.
     *
     * @param track
     * @param parts
     * @param rt
     */
    private void parseTrack0ToRingtone(SPMIDITrack track, Part[] parts, PolyRingtone rt) {
        // channel carries over between events. Text and meta events go to the part of the last
        // channel seen, and to channel 0 before any.
        short channel = 0;
        int globalTime = 0,
            realTimeDuration = 0,
            eventsCounter = 0;
        int[] channelsVolume = new int[16];
        Arrays.fill(channelsVolume, DEFAULT_CHANNEL_VOLUME);

        Vector events = track.getEvents();

        // parse events of the given track, distributing them to the parts by channel
        rt.setSongName("");
        Score rtn = rt.getScore();
        for (Enumeration enumeration = events.elements(); enumeration.hasMoreElements();) {
            Event event = (Event)enumeration.nextElement();

            globalTime += event.getTime();
            int vol = (int)Math.round(volumeTable.getValueByTime(globalTime));
            realTimeDuration = tempoTable.getRealTime(0, globalTime);

            switch (event.getID()) {
                case 3:
                    // sequence track title
                    TextMetaEvent textMetaEvent = (TextMetaEvent)event;
                    parts[channel].setTitle(textMetaEvent.getText());
                    if (rt.getSongName().equals("")) {
                        rt.setSongName(textMetaEvent.getText());
                    }
                    break;
                case 9:
                    // note on voice event
                    NoteOnVoiceEvent noteOnEvent = (NoteOnVoiceEvent)event;
                    // retrieve channel from the note
                    channel = noteOnEvent.getChannel();
                    // set channel for part if it does not have one set up
                    if (parts[channel].getChannel() == -1) {
                        parts[channel].setChannel(channel);
                    }
                    // Unlike parseTrackToRingtone, the key is not limited to 127 here.
                    short key = noteOnEvent.getKey();
                    short velocity = noteOnEvent.getVelocity();
                    if (velocity > 127) {
                        velocity = 127;
                    }
                    if (velocity > 0) {
                        int relativeDuration = getNoteDuration(channel, key, events, eventsCounter);
                        int absoluteDuration = tempoTable.getRealTime(globalTime, relativeDuration);
                        short releaseVelocity = getNoteReleaseVelocity(channel, key, events, eventsCounter);
                        TimeNote note = new TimeNote(realTimeDuration,
                            key,
                            absoluteDuration,
                            velocity * channelsVolume[channel] * vol / (127 * 16383),
                            velocity * channelsVolume[channel] * vol / (127 * 16383),
                            releaseVelocity
                        );

                        if (rtn.getTempo() != -1) {
                            note.setTempo(rtn.getTempo());
                        } else {
                            note.setTempo(500000.0);
                        }
                        // append note event
                        parts[channel].append(note);
                    }
                    break;
                case 12:
                    // program change event
                    ProgramChangeEvent programChangeEvent = (ProgramChangeEvent)event;
                    // retrieve channel from the event
                    channel = programChangeEvent.getChannel();
                    parts[channel].setChannel(channel);
                    parts[channel].setInstrument(programChangeEvent.getProgram());
                    // append generic event
                    TimeEvent pcTimeEvent = new TimeEvent(realTimeDuration, programChangeEvent);
                    parts[channel].append(pcTimeEvent);
                    break;
                case 11:
                    // controller change event
                    ControllerChangeVoiceEvent ccvEvent = (ControllerChangeVoiceEvent)event;
                    // retrieve channel from the event
                    channel = ccvEvent.getChannel();
                    parts[channel].setChannel(channel);

                    if (ccvEvent.getControllerNumber() == 7) {
                        channelsVolume[channel] = ccvEvent.getControllerValue();
                    } else {
                        if (ccvEvent.getControllerNumber() == 121) {
                            channelsVolume[channel] = DEFAULT_CHANNEL_VOLUME;
                        }
                    }
                    // append generic event
                    TimeEvent ccvTimeEvent = new TimeEvent(realTimeDuration, ccvEvent);
                    parts[channel].append(ccvTimeEvent);
                    break;
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                    // append generic events
                    TimeEvent timeEvent = new TimeEvent(realTimeDuration, event);
                    parts[channel].append(timeEvent);
                    break;
                case 10:
                case 13:
                case 14:
                    // voice events switch the current channel
                    channel = ((VoiceEvent)event).getChannel();
                    TimeEvent voiceTimeEvent = new TimeEvent(realTimeDuration, event);
                    parts[channel].append(voiceTimeEvent);
                    break;
                case 240:
                    if(event instanceof MIPSysExEvent){
                        MIPSysExEvent mipSysExEvent = (MIPSysExEvent)event;
                        rtn.setMips(mipSysExEvent.getChannels(), mipSysExEvent.getMips());
                    }
                    break;
            } // end switch

            eventsCounter++;
        } // end for events
    }

    /**
     * Retrieves the duration of a given note.
     *
     * @param channel
     * @param key
     * @param events
     * @param startPosition
     * @return Note duration
     */
    private int getNoteDuration(short channel, short key, Vector events, int startPosition) {
        int curTime = 0;
        // Counts ticks from the note on to the first later release of the same key and channel.
        // The deltas of every event in between are added, including the release's own. Example:
        // following deltas 10 and 30, with the release second, give 40. No release gives 0.
        int position = startPosition + 1;
        while (position < events.size()) {
            Event event = (Event)events.elementAt(position++);
            curTime += event.getTime();
            if (event.getID() == 8) {
                int eventKey = ((NoteOffVoiceEvent)event).getKey();
                int eventChannel = ((NoteOffVoiceEvent)event).getChannel();
                if ( (eventKey == key) && (eventChannel == channel) ) {
                    return curTime;
                }
            } else if (event.getID() == 9) {
                int eventKey = ((NoteOnVoiceEvent)event).getKey();
                int eventVelocity = ((NoteOnVoiceEvent)event).getVelocity();
                int eventChannel = ((NoteOnVoiceEvent)event).getChannel();
                if ( (eventKey == key) && (eventVelocity == 0) && (eventChannel == channel) ) {
                    return curTime;
                }
            }
        }
        return 0;
    }

    /**
     * Retrieves the release velocity of a given note.
     *
     * @param channel
     * @param key
     * @param events
     * @param startPosition
     * @return Note release velocity
     */
    private short getNoteReleaseVelocity(short channel, short key, Vector events, int startPosition) {
        // Returns the note off velocity of the first matching release. A note-on-0 release or no
        // release gives 0x40.
        int position = startPosition + 1;
        while (position < events.size()) {
            Event event = (Event)events.elementAt(position++);
            if (event.getID() == 8) {
                int eventKey = ((NoteOffVoiceEvent)event).getKey();
                int eventChannel = ((NoteOffVoiceEvent)event).getChannel();
                if ( (eventKey == key) && (eventChannel == channel) ) {
                    return ((NoteOffVoiceEvent)event).getVelocity();
                }
            } else if (event.getID() == 9) {
                int eventKey = ((NoteOnVoiceEvent)event).getKey();
                int eventVelocity = ((NoteOnVoiceEvent)event).getVelocity();
                int eventChannel = ((NoteOnVoiceEvent)event).getChannel();
                if ( (eventKey == key) && (eventVelocity == 0) && (eventChannel == channel) ) {
                    // note off without velocity info; return default value
                    return 0x40;
                }
            }
        }
        // note off event not found; return default value
        return 0x40;
    }

    /**
     * Identifies a vibra track in a given sequence of events.
     *
     * @param track
     * @return True if track is a vibra track; false otherwise
     */
    private boolean isVibraTrack(SPMIDITrack track) {
        Vector events = track.getEvents();

        // a vibra track contains the set-up sequence: channel volume (7) = 1,
        // pan (10) = 64, bank select MSB (0) = 121, bank select LSB (32) = 6
        // and program change to 124; the search stops at the first note on

        for (int j = 0; (events.size() >= 5) && (j < events.size() - 4); j++) {
            Event event1 = (Event)events.elementAt(j),
                  event2 = (Event)events.elementAt(j + 1),
                  event3 = (Event)events.elementAt(j + 2),
                  event4 = (Event)events.elementAt(j + 3),
                  event5 = (Event)events.elementAt(j + 4);

            // The window must match the set-up order written by convertVibraTrack: volume 1, pan
            // 64, bank MSB 121, bank LSB 6, then program 124.
            if ( (event3.getID() == 11) &&
                 (event4.getID() == 11) &&
                 (event5.getID() == 12) &&
                 (event1.getID() == 11) &&
                 (event2.getID() == 11)) {

                ControllerChangeVoiceEvent cc0 = (ControllerChangeVoiceEvent)event3,
                                           cc1 = (ControllerChangeVoiceEvent)event4,
                                           cc2 = (ControllerChangeVoiceEvent)event1,
                                           cc3 = (ControllerChangeVoiceEvent)event2;

                ProgramChangeEvent pc = (ProgramChangeEvent)event5;

                if ( (cc0.getControllerNumber() == 0) &&
                     (cc0.getControllerValue()  == 121) &&
                     (cc1.getControllerNumber() == 32) &&
                     (cc1.getControllerValue()  == 6) &&
                     (cc2.getControllerNumber() == 7) &&
                     (cc2.getControllerValue()  == 1) &&
                     (cc3.getControllerNumber() == 10) &&
                     (cc3.getControllerValue()  == 64) &&
                     (pc.getProgram()           == 124) ) {

                    return true;
                }
            }
            // Scanning stops once the window's third event is a note on, so the set-up must come
            // before the notes. Tracks of fewer than 5 events never match.
            if (event3.getID() == 9) {
                // fail; no need to go further
                break;
            }
        }
        return false;
    }

    /**
     * Parses the vibra track of <code>VibraPart</code> to be contained in
     * the <code>PolyRingtone</code> object.
     *
     * @param track
     * @param part The <code>VibraPart</code> object
     */
    private void parseVibraTrackToRingtone(SPMIDITrack track, VibraPart part) {
        int date = 0,
            globalTime = 0;

        for (Enumeration enumeration = track.getEvents().elements(); enumeration.hasMoreElements();) {
            Event event = (Event)enumeration.nextElement();

            globalTime += event.getTime();
            date = tempoTable.getRealTime(0, globalTime);

            // Codes 101 and 100 mark vibration start and end, the same codes convertVibraTrack
            // reads back. Both note off and note on with velocity 0 end a vibration.
            if (event.getID() == 9) {
                NoteOnVoiceEvent noteOnEvent = (NoteOnVoiceEvent)event;
                if (noteOnEvent.getVelocity() != 0) {
                    // vibration start
                    SpecialTimeNote note = new SpecialTimeNote();
                    note.setNote(101);
                    note.setPitch(noteOnEvent.getKey());
                    note.setTime(date);
                    part.append(note);
                } else {
                    // vibration end
                    SpecialTimeNote note = new SpecialTimeNote();
                    note.setNote(100);
                    note.setPitch(noteOnEvent.getKey());
                    note.setTime(date);
                    part.append(note);
                }
            } else if (event.getID() == 8) {
                NoteOffVoiceEvent noteOffEvent = (NoteOffVoiceEvent)event;
                SpecialTimeNote note = new SpecialTimeNote();
                note.setNote(100);
                note.setPitch(noteOffEvent.getKey());
                note.setTime(date);
                part.append(note);
            } else if (event.getID() == 12) {
                ProgramChangeEvent programChangeEvent = (ProgramChangeEvent)event;
                part.setChannel(programChangeEvent.getChannel());
            } else if (event.getID() == 3) {
                part.setTitle( ((TextMetaEvent)event).getText() );
            }
        }
    }

    /**
     * Converts the given <code>PolyRingtone</code> to its MIDI container.
     *
     * @param rt
     * @return The MIDI container
     */
    public static SPMIDIFile createFromRingtone(PolyRingtone rt) {
        return createFromRingtone(rt, new Options(""));
    }

    /**
     * Converts the given <code>PolyRingtone</code> to its MIDI container.
     *
     * @param rt
     * @param options Generation options, among them:
     * <table>
     * <tr><td> 0 </td><td>produce format 0 file</td></tr>
     * <tr><td> 1 </td><td>produce format 1 file</td></tr>
     * <tr><td> 2 </td><td>produce format 1 file</td></tr>
     * <tr><td>SP </td><td>produce SP-MIDI file</td></tr>
     * <tr><td>START-WITH-TEXT </td><td>start tracks with text events</td></tr>
     * </table>
     * Without a format option the smallest format is produced.
     *
     * @return The MIDI container
     */
    public static SPMIDIFile createFromRingtone(PolyRingtone rt, Options options) {
        SPMIDIFile midi = new SPMIDIFile();
        Score score = rt.getScore();

        // Option keys are matched with a leading space. The first match wins in the order 1, 2, 0,
        // SP. INSERT-VIBRATION is only honoured for 0 and SP.
        if (options.checked(" 1")) {
            // Requested to produce format 1 always.
            midi.convertFromRingtoneFormat1(rt, options);
        } else if (options.checked(" 2")) {
            // Format 2 is produced as format 1.
            midi.convertFromRingtoneFormat1(rt, options);
        } else if (options.checked(" 0")) {
            // Requested to produce format 0 always.
            if (options.checked(" INSERT-VIBRATION")) {
                // Insert vibration.
                rt = (PolyRingtone)rt.insertVibration(true);
            }
            midi.convertFromRingtoneFormat01(rt, options);
        } else if (options.checked(" SP")) {

            if (options.checked(" INSERT-VIBRATION")) {
                // Insert vibration.
                rt = (PolyRingtone)rt.insertVibration(true);
            }
            // The request to generate SP MIDI file.
            midi.convertFromRingtoneFormatSpmidi(rt, options);
        } else {
            // The request to produce the smallest one.
            if (score.getParts().size() +
                    (rt.getVibraPart().isEmpty() ? 0 : 1) <= 1) {
                // Chosen when there is at most one part, counting a non-empty vibra part. On this
                // path format 0 drops nothing.
                midi.convertFromRingtoneFormat0(rt, options);
            } else {
                midi.convertFromRingtoneFormat1(rt, options);
            }
        }
        return midi;
    }

    /**
     * Converts the given PolyRingtone to its Format 1 MIDI container.
     *
     * @param rt
     * @param options
     */
    private void convertFromRingtoneFormat1(PolyRingtone rt, Options options) {
        Score score = rt.getScore();
        setFormat((short)1); // format 1

        setPpqn((short)score.getPpqn());
        setTpframe((short)score.getTpframe());
        setSmpte((short)score.getSmpte());

        // Create one track for each part plus one track for general data
        int partsQty = score.getParts().size();
        // One track per part plus the sync track, and one more for a non-empty vibra part unless
        // special notes are forbidden. Example: 3 parts and vibra give 5 tracks, with vibra last.
        int tracksCount = partsQty + 1 + (rt.getVibraPart().isEmpty()
                || options.checked(" FORBID-SPECIAL-NOTES") ? 0 : 1);
        SPMIDITrack[] tracksArray = new SPMIDITrack[tracksCount];

        // Create track for tempo map and bind it to the position 0.
        SPMIDITrack sync = new SPMIDITrack();
        convertTempoMapFromRingtone(rt, sync, options);
        tracksArray[0] = sync;

        // Export each part from the ringtone to this MIDI container.
        for (int partNo = 0; partNo < partsQty; partNo++) {
            SPMIDITrack tr = new SPMIDITrack();
            convertTrack(score.getPart(partNo), tr, options);
            tracksArray[partNo + 1] = tr;
        }

        if (!rt.getVibraPart().isEmpty()
                && !options.checked(" FORBID-SPECIAL-NOTES")) {
            // Export also the vibration part if it is not empty
            SPMIDITrack vibra = new SPMIDITrack();
            convertVibraTrack(rt.getVibraPart(),
                vibra,
                options.checked(" NORMALIZE-VIBRA")
            );
            tracksArray[tracksArray.length - 1] = vibra;
        }

        setTracks(tracksArray);
    }

    /**
     * Converts the given PolyRingtone to its MIDI container with
     * SP-MIDI Format 0. Only one track is generated in the output.
     *
     * @param rt
     * @param options
     */
    private void convertFromRingtoneFormat0(PolyRingtone rt, Options options) {
        Score score = rt.getScore();
        setFormat((short)0); // format 0

        setPpqn((short)score.getPpqn());
        setTpframe((short)score.getTpframe());
        setSmpte((short)score.getSmpte());

        SPMIDITrack[] tracksArray = new SPMIDITrack[1];
        SPMIDITrack sync = new SPMIDITrack();
        convertTempoMapFromRingtone(rt, sync, options);

        SPMIDITrack tr1 = new SPMIDITrack();
        // With no parts the vibra part is written. Otherwise only part 0 is written, and the other
        // parts and the vibra part are left out.
        if (score.getParts().isEmpty() && rt.getVibraPart().isEmpty()) {
            tr1.append(0, new EndTrackMetaEvent());
        } else if (score.getParts().isEmpty()) {
            convertVibraTrack(rt.getVibraPart(),
                    tr1,
                    options.checked(" NORMALIZE-VIBRA")
            );
        } else {
            convertTrack(score.getPart(0), tr1, options);
        }

        // bind score and notes tracks to array, dropping the end of track of the score track.
        tracksArray[0] = sync;
        // convertTempoMapFromRingtone always ends with an end-of-track, which is removed here so
        // the note track's own end-of-track is the last event. Every sync event has delta 0, so
        // the note track's deltas still count from tick 0.
        tracksArray[0].getEvents().removeElementAt(tracksArray[0].getEvents().size() - 1);
        tracksArray[0].getEvents().addAll(tr1.getEvents());

        setTracks(tracksArray);
    }

    /**
     * Converts the given PolyRingtone to its MIDI container with
     * SP-MIDI Format 0. Parts are merged to one track.
     *
     * @param rt
     * @param options
     */
    private void convertFromRingtoneFormat01(PolyRingtone rt, Options options) {
        Score score = rt.getScore();
        VibraPart part = rt.getVibraPart();
        setFormat((short)0); // format 0

        setPpqn((short)score.getPpqn());
        setTpframe((short)score.getTpframe());
        setSmpte((short)score.getSmpte());

        SPMIDITrack[] tracksArray = new SPMIDITrack[1];
        SPMIDITrack sync = new SPMIDITrack();
        convertTempoMapFromRingtone(rt, sync, options);

        SPMIDITrack note = new SPMIDITrack();
        if (score.getParts().isEmpty() &&
                part.isEmpty()) {
            note.append(0, new EndTrackMetaEvent());
        } else { //merge parts
            int hasVibra = part.isEmpty() ? 0 : 1;
            SPMIDITrack[] track = new SPMIDITrack[score.getPartsCount() + hasVibra];

            for (int j = 0; j < score.getPartsCount(); j++) {
               Part part1 = score.getPart(j);
               track[j] = new SPMIDITrack();
               convertTrack(part1, track[j], options);
            }
            if (hasVibra > 0) {
               track[track.length - 1] = new SPMIDITrack();
               convertVibraTrack(part, track[track.length - 1], options.checked(" NORMALIZE-VIBRA"));
           }
           note = mergeTracks(track);
        }

        // bind score and notes tracks to array, dropping the end of track of the score track.
        tracksArray[0] = sync;
        // Same join as in convertFromRingtoneFormat0: the sync track's end-of-track goes, and the
        // merged track's end-of-track stays last.
        tracksArray[0].getEvents().removeElementAt(tracksArray[0].getEvents().size() - 1);
        tracksArray[0].getEvents().addAll(note.getEvents());

        setTracks(tracksArray);
    }

    /**
     * Converts the given PolyRingtone to its SP-MIDI container.
     *
     * @param rt
     * @param options
     */
    private void convertFromRingtoneFormatSpmidi(PolyRingtone rt, Options options) {
        Score score = rt.getScore();

        // The format-1 tracks are built first. createMIPTable below reads them with part i at
        // track i + 1, which holds only until the MIP track is inserted.
        convertFromRingtoneFormat1(rt, options);

        // create SP setup track binded to second position
        SPMIDITrack mipTrack = new SPMIDITrack();

        // create MIP SysEx header
        MIPSysExEvent mipSysEx = new MIPSysExEvent();
        // create channels and MIP table
        if (score.getMipChannels() != null) {
            mipSysEx.setMips(score.getMipChannels(), score.getMips());
        } else {
            // compute MIPs from the parts and round them to allowed values
            short[][] mips = optimizeMIPTable(createMIPTable(rt));
            mipSysEx.setMips(mips[0], mips[1]);
        }
        // append event to the MIP track
        mipTrack.append(0, mipSysEx);

        // append endtrack event to MIP track
        mipTrack.append(0, new EndTrackMetaEvent());

        // append MIP track
        appendTrack(mipTrack);

        // move MIP track to second position in the track list
        SPMIDITrack[] tmp = new SPMIDITrack[this.tracks.length];
        tmp[0] = this.tracks[0];
        tmp[1] = mipTrack;
        // Example: [sync, A, B, mip] becomes [sync, mip, A, B]. The copy shifts tracks 1..n-2 up
        // by one, and the appended MIP track at the tail is dropped there because it is already at
        // index 1.
        System.arraycopy(this.tracks, 1, tmp, 2, tracks.length - 2);

        // set tracks list
        this.tracks = tmp;
    }

   /**
    * Creates Maximum Instrumental Polyphony (MIP) table.
    *
    * @param rt
    *
    * @return channels and their MIP values.
    */
    public short[][] createMIPTable(PolyRingtone rt) {

        Score score = rt.getScore();
        int[] usedChannels = new int[24];
        Arrays.fill(usedChannels, -1);
        int count = 0;
        for (int i = 0; i < score.getPartsCount(); i++) {
            int channel = score.getPart(i).getChannel();
            // usedChannels maps a channel to the index of the first part on it. Channels outside
            // 0..23, and later parts on an already seen channel, are not counted. Example: parts
            // on channels 0, 0 and 9 give count 2.
            if (0 <= channel && channel < usedChannels.length && usedChannels[channel] == -1) {
                usedChannels[channel] = i;
                count++;
            }
        }

        //make sorted array
        short[] channels = new short[count];

        //sort channels by priority, lower order number corresponds higher priority
        Vector sorted = RingtoneUtils.sortMonoPartsByImportance(score.getParts());

        //create array of used channels by track distribution
        int nextFreeChannel = 0;
        Vector tmp = new Vector();
        for (int j = 0; j < sorted.size(); j++) {
            short cnum = (short)((Part)sorted.get(j)).getChannel();
            boolean newChannel = true;
            for (int k = 0; k < tmp.size(); k++) {
                if (((Integer)tmp.get(k)).intValue() == cnum) {
                    newChannel = false;
                    break;
                }
            }
            if (newChannel) {
                tmp.add(new Integer(cnum));
            }
            if (!newChannel) {
                continue;
            }
            // Channel 9 always takes the last slot whatever its importance rank. nextFreeChannel
            // fills from the front, so when channel 9 is present the other channels occupy slots
            // 0..count-2.
            if (cnum == 9) {//channel 10 is for percussive instruments so it has the lowest priority
                if (0 <= cnum && cnum < usedChannels.length) {
                    channels[count - 1] =  cnum;
                }
            } else if (0 <= cnum && cnum < usedChannels.length) {
                channels[nextFreeChannel++] = cnum;
            }
        }
        //calculate MIPs
        short[] mipTable = getMipValues(channels, usedChannels, getTracks());

        //add MIP entry for the vibra part
        if (!rt.getVibraPart().isEmpty()) {
            short[] tmpCh = new short[channels.length + 1];
            short[] tmpM = new short[mipTable.length + 1];
            System.arraycopy(channels, 0, tmpCh, 1, channels.length);
            System.arraycopy(mipTable, 0, tmpM, 1, mipTable.length);
            // With parts present, the vibra channel is put second and copies the first MIP.
            // Example: channels [3, 9] with MIPs [4, 6] and vibra channel 5 become [3, 5, 9] and
            // [4, 4, 6]. With no parts the result is just the vibra channel with MIP 1.
            if (rt.getScore().getParts().size() == 0) { // vibra only
                tmpCh[0] = (short)rt.getVibraPart().getChannel();
                tmpM[0] = (short)1;
            } else {
                tmpCh[0] = channels[0];
                tmpCh[1] = (short)rt.getVibraPart().getChannel();
                tmpM[0] = mipTable[0];
                tmpM[1] = tmpM[0];
            }
            channels = tmpCh;
            mipTable = tmpM;
        }

        //build result
        return new short[][] {channels, mipTable};
    }

    private short[] getMipValues(short[] channels, int[] usedChannels, SPMIDITrack[] tracks) {
        //calculate expected instrumental polyphony for channels
        int channelCount = channels.length;
        short[] mipTable = new short[channelCount];
        Arrays.fill(mipTable, (short)0);

        short[] curPoly = new short[channelCount];
        Arrays.fill(curPoly, (short)0);

        //walk the tracks of the used channels in time order, counting active notes
        int[] trackTime = new int[tracks.length];
        Arrays.fill(trackTime, 0);
        int[] trackPos = new int[tracks.length];
        Arrays.fill(trackPos, 0);
        boolean end = false;
        while (!end) { //process tracks merged parallel
            end = true;
            int min = Integer.MAX_VALUE;
            int minChannel = 0;
            for (int i = 0; i < channelCount; i++) {
                // Track numbers follow the format-1 layout built by convertFromRingtoneFormat1,
                // where part i sits at track i + 1 behind the sync track. trackTime and trackPos
                // are indexed by part, hence the - 1.
                int trackNumber = usedChannels[channels[i]] + 1;

                Event event = (Event)tracks[trackNumber].getEvents().elementAt(trackPos[trackNumber - 1]);
                // The next event of each used channel is compared by absolute tick. A release at
                // the same tick as the current minimum takes its place, so a note ending where
                // another starts is not counted as overlapping. Events with ID 47 are never
                // chosen, so every track walked here must end with one, or elementAt reads past
                // the end.
                if (event.getID() != 47 && (trackTime[trackNumber - 1] + event.getTime() < min
                        || (((event.getID() == 8)
                                || ((event.getID() == 9) && (((NoteOnVoiceEvent)event).getVelocity() == 0)))
                                && (trackTime[trackNumber - 1] + event.getTime() == min)))) {

                    minChannel = i;
                    min = trackTime[trackNumber - 1] + event.getTime();
                    end = false;
                }
            }

            if (!end) {
                int trackNumber = usedChannels[channels[minChannel]] + 1;
                Event event = (Event)tracks[trackNumber].getEvents().elementAt(trackPos[trackNumber - 1]);
                trackTime[trackNumber - 1] += event.getTime();
                trackPos[trackNumber - 1]++;

                if (event.getID() == 9
                        && ((NoteOnVoiceEvent)event).getVelocity() != 0) {
                    // A sounding note on the channel at priority position minChannel counts toward
                    // every entry from there to the end. So mipTable[j] is the peak number of
                    // notes sounding at once on the first j+1 channels in priority order. Example:
                    // the top channel holds 2 notes while the next holds 1 at the same moment,
                    // which gives entries 2 and 3.
                    for (int j = minChannel; j < channelCount; j++) {
                        curPoly[j]++;
                        if (curPoly[j] > mipTable[j]) {
                            mipTable[j] = curPoly[j];
                        }
                    }
                } else if (event.getID() == 8
                        || (event.getID() == 9
                                && ((NoteOnVoiceEvent)event).getVelocity() == 0)) {

                    for (int j = minChannel; j < channelCount; j++) {
                        if (curPoly[j] > 0) {
                            curPoly[j]--;
                        }
                    }
                }
            }
        }
        return mipTable;
    }

    /**
     * Merges all the given tracks into one track.
     *
     * @param tracks Tracks to merge
     * @return The merged track
     */
    private SPMIDITrack mergeTracks(SPMIDITrack[] tracks) {
        SPMIDITrack mergedTrack = new SPMIDITrack();
        // initialize pointer arrays
        int[] trackTimes = new int[tracks.length];
        int[] trackEventsPos = new int[tracks.length];
        Arrays.fill(trackTimes, 0);
        Arrays.fill(trackEventsPos, 0);
        int previousTime = 0;
        // end is true when all the tracks reach their end (end of track event)
        boolean end = false;
        while (!end) { // process tracks merged parallel
            end = true;
            int min = Integer.MAX_VALUE;
            int activeTrack = 0;
            boolean releaseNote = false;
            for (int i = 0; i < tracks.length; i++) {
                Event event = (Event)tracks[i].getEvents().elementAt(trackEventsPos[i]);
                // The earliest absolute tick wins, and the first track wins on ties. When the
                // current pick is a sounding note on, a release at the same tick from a later
                // track replaces it, so at a shared tick the release is merged before the new
                // note. Events with ID 47 are never picked, so each input track must end with one.
                if (event.getID() != 47
                        && (min > trackTimes[i] + event.getTime()
                                || (releaseNote
                                        && (min == trackTimes[i] + event.getTime())
                                        && ((event instanceof NoteOffVoiceEvent)
                                                || ((event instanceof NoteOnVoiceEvent)
                                                        && (((NoteOnVoiceEvent)event).getVelocity() == 0)))))) {

                    activeTrack = i;
                    min = trackTimes[i] + event.getTime();
                    end = false;
                    if ((event instanceof NoteOnVoiceEvent) && ((NoteOnVoiceEvent)event).getVelocity() > 0) {
                        releaseNote = true;
                    } else {
                        releaseNote = false;
                    }
                }
            }
            if (end) {
                break;
            } else {
                // get event from track with min time
                Event event = (Event)tracks[activeTrack].getEvents().elementAt(trackEventsPos[activeTrack]);
                trackEventsPos[activeTrack]++;
                trackTimes[activeTrack] += event.getTime();
                // Output deltas are measured from the previously merged event. Example: track A at
                // ticks 0 and 96 and track B at 48 give merged deltas 0, 48, 48.
                mergedTrack.append(trackTimes[activeTrack] - previousTime, event);
                previousTime = trackTimes[activeTrack];
            }
        }
        // The inputs' end-of-track events are never copied, so the merged track gets exactly this
        // one at its end.
        mergedTrack.append(0, new EndTrackMetaEvent());
        return mergedTrack;
    }

    /**
     * Converts tempo map from the ringtone to the SP-MIDI track.
     *
     * @param rt
     * @param track
     * @param options
     */
    private void convertTempoMapFromRingtone(PolyRingtone rt, SPMIDITrack track, Options options) {
        // create score track
        // Storing the tempo value in the first.
        Score score = rt.getScore();
        if (score.getTempo() != -1) {
            // Every score event goes in at delta 0. The end-of-track added last is what the
            // format-0 builders remove.
            track.append(0, new TempoMetaEvent(score.getTempo()));
        }
        if (score.getHour() != -1) {
            track.append(0, new SMPTEOffsetMetaEvent(score.getHour(), score.getMinute(), score.getSecond(), score.getFrames(), score.getFract()));
        }
        if (score.getNumerator() != -1) {
            // Storing the time signature meta event.
            track.append(0, new TimeSigMetaEvent((short)score.getNumerator(), (short)score.getDenominator(), (short)score.getCpmt(), (short)score.getNpc()));
        }
        if (score.getKey() != -1) {
            // Store key signature.
            track.append(0, new KeySigMetaEvent((short)score.getSharpFlats(), (short)score.getKey()));
        }
        if (!rt.getSongName().equals("") && !options.checked(" COMPACT")) {
            // Store the song name to distinguish the ringtone.
            track.append(0, new TextMetaEvent((short)3, rt.getSongName()));
        }
        if (!rt.getCopyright().equals("")) {
            track.append(0, new TextMetaEvent((short)2, rt.getCopyright()));
        }
        if (!rt.getComment().equals("")) {
            track.append(0, new TextMetaEvent((short)1, rt.getComment()));
        }
        // End of track.
        track.append(0, new EndTrackMetaEvent());
    }

    /**
     * Converts a given <code>Part</code> object to its MIDI track.
     *
     * @param part Part object to be converted
     * @param track Result generated MIDI track container
     * @param options Options, e.g. COMPACT, DISALLOW-INSTRUMENT-CHANGES and START-WITH-TEXT. If START-WITH-TEXT is defined, a track in result file starts with text information like Title.
     */
    private void convertTrack(Part part, SPMIDITrack track, Options options) {
        boolean isInstrumentPresent = false;

        if (part == null) {
            return;
        }
        // A program change at tick 0 is written up front only when an instrument is set and either
        // the part has no events or COMPACT filters them.
        if ( (part.getEvents().isEmpty() || options.checked(" COMPACT") )
                && part.getInstrument() != -1) {
            track.append(0, new ProgramChangeEvent((short)part.getChannel(), (short)part.getInstrument()));
            isInstrumentPresent = true;
        }
        // Add text to the SPMIDI file only for notation. Do not
        // put text in case of compact version.
        if (!part.getTitle().equals("") && !options.checked(" COMPACT")) {
            // Store sequence title text meta event (the notes part name).
            track.append(0, new TextMetaEvent((short)3, part.getTitle()));
        }

        // process note on/off events
        Enumeration enumNotes = part.getNotes().elements();

        // Using the control events filtering create another enumeration.
        Enumeration enumEvents;
        // COMPACT keeps only program changes and controllers 7, 0 and 32 (see filterEvents).
        if (!options.checked(" COMPACT")) {
            enumEvents = part.getEvents().elements();
        } else {
            // Filter the list of events to leave only channel setup events.
            enumEvents = filterEvents(part.getEvents()).elements();
        }
        // Notes and events are taken in enumeration order, each delta being its tick minus
        // previousTime. Both sources are expected in ascending time.
        int previousTime = 0;
        // set time-ordered storage of active notes on/off events
        SortedSet notesOnOff = new TreeSet();
        // start with null values
        TimeNote note = null; // next note event
        TimeEvent event1 = null; // next control event
        TimeNoteHolder frontNote = null; // front note on/off event
        TimeNote tmpNote = null; // front note event
        int counter = 0; // note on/off events counter

        // process all note on/off and control events in given time order
        while (enumNotes.hasMoreElements() || enumEvents.hasMoreElements() || note != null || event1 != null || !notesOnOff.isEmpty()) {
            // init next note
            if (note == null && enumNotes.hasMoreElements()) {
                note = (TimeNote)enumNotes.nextElement();
            }
            // init next control event
            if (event1 == null && enumEvents.hasMoreElements()) {
                event1 = (TimeEvent)enumEvents.nextElement();
            }
            // get front note event
            if (!notesOnOff.isEmpty()) {
                frontNote = (TimeNoteHolder)notesOnOff.first();
                tmpNote = frontNote.getNote();
            } else {
                tmpNote = null;
            }

            // check if control event should be processed next
            if (event1 != null
                    && (note == null || note.getTime() >= event1.getTime())
                    && (tmpNote == null || tmpNote.getTime() + tmpNote.getDuration() >= event1.getTime())) {

                // Reached when the control event is not later than the next note start or the
                // earliest pending release. On equal ticks, control events therefore go first.
                Event event = (Event)event1.getEvent();
                if (event instanceof ProgramChangeEvent) {
                    // Under DISALLOW-INSTRUMENT-CHANGES only the first program change is written,
                    // or none if one was already placed at the track head.
                    if (!options.checked(" DISALLOW-INSTRUMENT-CHANGES")
                            || !isInstrumentPresent) {
                        track.append(event1.getTime() - previousTime, event);
                    }
                    isInstrumentPresent = true;
                } else {
                    track.append(event1.getTime() - previousTime, event);
                }
                previousTime = event1.getTime();
                event1 = null;
            // check if the next note starts before the front note is released
            } else if (note != null && (tmpNote == null || tmpNote.getTime() + tmpNote.getDuration() > note.getTime())) {
                // A note start is written only when the earliest pending release is strictly
                // later. At an equal tick, the release is written before the new note on.
                track.append(note.getTime() - previousTime,
                    new NoteOnVoiceEvent(
                        (short)part.getChannel(),
                        (short)note.getNote(), (short)note.getVelocity()
                    )
                );
                previousTime = note.getTime();
                // Held notes wait in notesOnOff, whose first element is the next to release.
                // counter gives each holder its own sequence number.
                notesOnOff.add(new TimeNoteHolder(note, counter++));
                note = null;
            } else {
                // 0x40 is what getNoteReleaseVelocity returns for a note-on-0 release or a missing
                // one, so such notes come back as note on with velocity 0. Other release
                // velocities get a real note off unless COMPACT is set.
                if (tmpNote.getReleaseVelocity() == 0x40) {
                    // use note on as note off event
                    track.append(tmpNote.getTime() + tmpNote.getDuration() - previousTime,
                        new NoteOnVoiceEvent(
                            (short)part.getChannel(),
                            (short)tmpNote.getNote(),
                            (short)0
                        )
                    );
                } else {
                    if (options.checked(" COMPACT")) {
                        track.append(tmpNote.getTime() + tmpNote.getDuration() - previousTime,
                            new NoteOnVoiceEvent(
                                    (short)part.getChannel(),
                                    (short)tmpNote.getNote(),
                                    (short)0
                            )
                        );
                    } else {
                        track.append(tmpNote.getTime() + tmpNote.getDuration() - previousTime,
                            new NoteOffVoiceEvent(
                                    (short)part.getChannel(),
                                    (short)tmpNote.getNote(),
                                    (short)tmpNote.getReleaseVelocity()
                            )
                        );
                    }
                }
                previousTime = tmpNote.getTime() + tmpNote.getDuration();
                notesOnOff.remove(frontNote);
            }
        }

        // Put "End Of Track" event at the end of track
        track.append(0, new EndTrackMetaEvent());

        // Reordering happens after the end-of-track is appended. It is not a text event, so it
        // stays behind the text events.
        if (options.checked(" START-WITH-TEXT")) {
            track.setEvents(sortTextMetaEvents(track));
        }

        insertVolumeMaximization(track, part.getChannel());
    }

    /**
     * Inserts a maximum channel volume event right after the program change.
     *
     * @param track
     * @param channel
     */
    private void insertVolumeMaximization(SPMIDITrack track, int channel) {
        int pos = track.getProgramChangePosition();
        // Without a program change the volume event goes in at index 1, after the first event,
        // with delta 0.
        if (pos < 0) {
            pos = 0;
        }

        ControllerChangeVoiceEvent cc = new ControllerChangeVoiceEvent((short)channel, (short)7, (short)127);
        track.append(pos + 1, 0, cc);
    }

    /**
     * Converts the <code>VibraPart</code> object to its MIDI representation.
     *
     * @param part The <code>VibraPart</code> to be converted
     * @param track Result track object
     * @param normalize Normalization flag; not used
     */
    private void convertVibraTrack(VibraPart part, SPMIDITrack track, boolean normalize) {
        // 0x64 is 100, used for both note on and note off.
        short velocity = 0x64; // default velocity for the notes on/off

        if (!"".equals(part.getTitle())) {
            // append sequence track title text meta event
            track.append(0, new TextMetaEvent((short)3, part.getTitle()));
        }
        // total set up of vibra track
        int channel = part.getChannel();
        // A vibra part without a channel is written on channel 0.
        if (channel == -1) {
            channel = 0;
        }

        // channel volume
        track.append(0, new ControllerChangeVoiceEvent((short)channel, (short)7, (short)1));
        // pan
        track.append(0, new ControllerChangeVoiceEvent((short)channel, (short)10, (short)64));
        // bank select MSB
        track.append(0, new ControllerChangeVoiceEvent((short)channel, (short)0, (short)121));
        // bank select LSB
        track.append(0, new ControllerChangeVoiceEvent((short)channel, (short)32, (short)6));
        // vibra program
        track.append(0, new ProgramChangeEvent((short)channel, (short)124));

        // process vibration events
        int previousTime = 0;
        Enumeration enumeration = part.getNotes().elements();
        while (enumeration.hasMoreElements()) {
            SpecialTimeNote note = (SpecialTimeNote)enumeration.nextElement();
            // Notes other than 100 and 101 are skipped. Times are absolute, so notes must be in
            // ascending time.
            if (note.getNote() == 101) {
                // vibration start
                NoteOnVoiceEvent noteOn = new NoteOnVoiceEvent((short)channel, note.getPitch(), velocity);
                track.append(note.getTime() - previousTime, noteOn);
                previousTime = note.getTime();
            }
            if (note.getNote() == 100) {
                // vibration end
                NoteOffVoiceEvent noteOff = new NoteOffVoiceEvent((short)channel, note.getPitch(), velocity);
                track.append(note.getTime() - previousTime, noteOff);
                previousTime = note.getTime();
            }
        }

        // End of track.
        track.append(0, new EndTrackMetaEvent());
    }

    /**
     * Checks the duration of this MIDI file in millis.
     *
     * @return The duration of this MIDI file in millis
     */
    public int getDuration() {
        int result = 0;
        int duration;

        // set format by the number of tracks
        validateFormat();

        // Format 1 reports the longest track and format 0 reports track 0.
        if (getFormat() == 1) {
            SPMIDITrack[] transformedTracks = getTracks();

            // update tempo info
            makeTempoTable(transformedTracks[0]);

            // create new PolyRingtone
            PolyRingtone tempPR = new PolyRingtone();
            // The base tempo passed to parseOtherTempoToRingtone is the first tempo on track 0, or
            // 500000 if it has none.
            tempPR.getScore().setTempo(500000);

            // parse events for first track
            Vector firstTrackEvents = transformedTracks[0].getEvents();
            for (int j = 0; j < firstTrackEvents.size(); j++) {
                Event event = (Event)firstTrackEvents.get(j);
                // check if event is a tempo event
                if (event.getID() == 81) {
                    // get tempo info
                    TempoMetaEvent mte = (TempoMetaEvent)event;
                    tempPR.getScore().setTempo(mte.getTempoMS());
                    break;
                }
            }

            // parse tracks for another tempo events
            parseOtherTempoToRingtone(transformedTracks, tempPR);

            // parse the remaining track data
            for (int i = 0; i < transformedTracks.length; i++) {
                duration = makeTrackDuration(transformedTracks[i]);
                if (duration > result) {
                    result = duration;
                }
            }
        } else if (getFormat() == 0) {
            SPMIDITrack[] transformedTracks = getTracks();

            // update tempo info
            makeTempoTable(transformedTracks[0]);

            // parse the remaining track data
            result = makeTrackDuration(transformedTracks[0]);
        }
        return result;
    }

    /**
     * Computes the duration of the given track in millis.
     *
     * @param track Track to measure
     */
    private int makeTrackDuration(SPMIDITrack track) {
        int duration = 0;
        int localTime = 0;
        Enumeration enumeration = track.getEvents().elements();
        while (enumeration.hasMoreElements()) {
            Event event = (Event)enumeration.nextElement();
            localTime += event.getTime();
        }
        // The total is the sum of all deltas, adjusted by the tempo ratios, converted to
        // microseconds and then divided by 1000 into milliseconds.
        duration = RingtoneUtils.getMicrosecondsFromTicks(tempoTable.getRealTime(0, localTime), getTempo(), getPpqn()) / 1000;
        return duration;
    }

    /**
     * Creates absolute tempo table for the given track.
     *
     * @param track Track to parse for tempo information
     */
    private void makeTempoTable(SPMIDITrack track) {
        // Same base-and-ratio rule as parseTempoMapToRingtone. Each call adds records to the
        // shared tempoTable.
        int tempo = -1;
        int globalTime = 0;

        // parse the track, recognizing only sync events
        for (Enumeration enumeration = track.getEvents().elements(); enumeration.hasMoreElements();) {
            Event event = (Event)enumeration.nextElement();

            globalTime += event.getTime();

            switch (event.getID()) {
                case 81:
                    // tempo
                    TempoMetaEvent tme = (TempoMetaEvent)event;
                    if (tempo == -1) {
                        // set tempo once
                        tempo = tme.getTempoMS();
                        tempoTable.addRecord(0, 1.0);
                    } else {
                        tempoTable.addRecord(globalTime, (double)tme.getTempoMS() / tempo);
                    }
                    break;
            }
        }

        if (tempo != -1) {
            setTempo(tempo);
        } else {
            setTempo(500000);
            tempoTable.addRecord(0, 1.0);
        }
    }

    /**
     * Adds tempo events (id 0x51) to tempo table.
     *
     * @param track mutable MIDI track
     * @param prepared true if the first track already holds a tempo event
     * @param tempoValue specified base tempo (used if prepared is true)
     */
    private void addTempoMetaEventToTempoTable(SPMIDITrack track, boolean prepared, int tempoValue) {
        int tempo = -1,
            globalTime = 0;
        Vector events = track.getEvents();

        for (int i = 0; i < events.size(); i++) {
            Event event = (Event)events.get(i);
            globalTime += event.getTime();
            if (event.getID() == 81) {
                TempoMetaEvent ste = (TempoMetaEvent)event;
                if (tempo == -1) {
                    // Not prepared: this track's first tempo becomes its base, with ratio 1.0 at
                    // its own tick.
                    if (!prepared) {
                        // set tempo once
                        tempo = ste.getTempoMS();
                        tempoTable.addRecord(globalTime, 1.0);
                    } else {
                        // Prepared: the first tempo is a ratio to the score tempo, e.g. 400000
                        // against 500000 gives 0.8.
                        tempoTable.addRecord(globalTime, (double)ste.getTempoMS() / tempoValue);
                    }
                } else {
                    tempoTable.addRecord(globalTime, (double)ste.getTempoMS() / tempo);
                }
            }
        }
    }

    /**
     * Retrieves first encountered tempo value from the given track.
     *
     * @param track
     * @return first encountered tempo value
     */
    private int getFirstTempoValue(SPMIDITrack track) {
        Vector events = track.getEvents();
        for (int i = 0; i < events.size(); i++) {
            Event ev = (Event)events.get(i);
            if (ev.getID() == 81) {
                return ((TempoMetaEvent)ev).getTempoMS();
            }
        }
        return -1;
    }

    /**
     * Parses tracks for another tempo events.
     *
     * @param transformedTracks tracks to parse
     * @param rt
     */
    private void parseOtherTempoToRingtone(SPMIDITrack[] transformedTracks, PolyRingtone rt) {
        // check if the first track contains a tempo event
        boolean prepared = false;
        // prepared is true if track 0 holds any tempo event at all.
        for (int i = 0; i < transformedTracks[0].getEvents().size(); i++) {
            if (transformedTracks[0].getEvents().get(i) instanceof TempoMetaEvent) {
                prepared = true;
            }
        }

        // when prepared == true, tempo events of the other tracks are taken relative to the score tempo
        for (int i = 1; i < transformedTracks.length; i++) {
            addTempoMetaEventToTempoTable(transformedTracks[i], prepared, rt.getScore().getTempo());
        }

        // sort tempo table
        List records = tempoTable.getRecords();
        if (records.size() > 1) {
            // remove duplicates
            for (int i = 0; i < records.size() - 1;i++) {
                int initial = ((TimeTable.Record)records.get(i)).getTime();
                for (int j = i + 1; j < records.size(); j++) {
                    if (initial == ((TimeTable.Record)records.get(j)).getTime()) {
                        records.remove(j);
                    }
                }
            }

            // shell sort by time
            int h = records.size() / 2;
            while (h > 0) {
                for (int j = h; j < records.size(); j++) {
                    for (int i = j - h; i >= 0
                            && ((TimeTable.Record)records.get(i)).getTime() > ((TimeTable.Record)records.get(i + h)).getTime(); i = i - h) {
                        TimeTable.Record val = (TimeTable.Record)records.get(i);
                        records.set(i, records.get(i + h));
                        records.set(i + h, val);
                    }
                }
                h = h / 2;
            }
        }

        // otherwise take the first tempo found in the other tracks
        if (!prepared) {
            // When track 0 has no tempo, the first tempo found in the other tracks sets both the
            // score tempo and this file's tempo.
            for (int i = 1; i < transformedTracks.length; i++) {
                int tempoValue = getFirstTempoValue(transformedTracks[i]);
                if (tempoValue != -1) {
                    rt.getScore().setTempo(tempoValue);
                    setTempo(tempoValue);
                    return;
                }
            }
        }
     }

    /**
     * Returns only program change and all channel controllers from the events list.
     *
     * @param events An unfiltered vector of events
     * @return Filtered vector containing only Program Change and essential Controller changes.
     */
    private Vector filterEvents(Vector events) {
        Vector result = new Vector();
        for (int j = 0; j < events.size(); j++) {
            TimeEvent e = (TimeEvent)events.get(j);

            if (e.getEvent() instanceof ProgramChangeEvent) {
                result.add(e);
            }
            // Controller 7 is channel volume, and 0 and 32 are bank select MSB and LSB.
            if (e.getEvent() instanceof ControllerChangeVoiceEvent
                && (
                    (((ControllerChangeVoiceEvent)e.getEvent()).getControllerNumber() == 7)
                    || (((ControllerChangeVoiceEvent)e.getEvent()).getControllerNumber() == 0)
                    || (((ControllerChangeVoiceEvent)e.getEvent()).getControllerNumber() == 32)
                )
            ) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Sorts Text Meta Events to place them to the track's header.
     *
     * @param track Track to sort text meta events
     * @return Track events sorted so all Text Meta Events except instrument names, lyrics and markers are placed to the track's head
     */
    private Vector sortTextMetaEvents(SPMIDITrack track) {
        Vector sortedEvents = new Vector();
        Vector otherEvents = new Vector();
        for (int i = 0; i < track.getEvents().size(); i++) {
            Event event = (Event)track.getEvents().get(i);
            // Both groups keep their own order. IDs 5, 6 and 7 and all non-text events stay in the
            // second group, so the end-of-track stays last.
            if (!(event instanceof TextMetaEvent)
                    || ((TextMetaEvent)event).getID() == 5
                    || ((TextMetaEvent)event).getID() == 6
                    || ((TextMetaEvent)event).getID() == 7) {
                otherEvents.add(event);
            } else {
                sortedEvents.add(event);
            }
        }
        sortedEvents.addAll(otherEvents);
        return sortedEvents;
    }

    /**
     * Optimize MIP table using MIP map table from SP-MIDI specs
     *
     * @param table optimize MIP table
     * @return optimized MIP table
     */
    public short[][] optimizeMIPTable(short[][] table) {
        short[] mipTableAllowedNum = new short[] {4, 8, 16, 24, 32, 40, 48, 64};
        int lastRecord = 0; // collision corrected MIP table optimization using previous optimized MIP value
        for (int i = 0; i < table[0].length; i++) {
            short fact = table[1][i];
            // Each value is rounded down to the largest allowed step not above it, e.g. 10 gives 8
            // and 30 gives 24. The search starts at the previous entry's step, so results never
            // step back. A value below that step, below 4, or 64 and above is left unchanged. The
            // table is changed in place and also returned.
            for (int j = lastRecord; j < mipTableAllowedNum.length - 1; j++) {
                if (fact >= mipTableAllowedNum[j] && fact < mipTableAllowedNum[j + 1]) {
                    table[1][i] = mipTableAllowedNum[j];
                    lastRecord = j;
                    break;
                }
            }
        }
        return table;
    }

    /**
     * Determines whether any track holds voice events of more than one channel.
     *
     * @return true or false value
     */
    public boolean isSpecificSPMIDIFile() {
        for (int t =  0; t < tracks.length; t++) {
            short n = -1;
            for (int i = 0; i < tracks[t].getEvents().size(); i++) {
                if (tracks[t].getEvents().get(i) instanceof VoiceEvent) {
                    short cn = ((VoiceEvent)tracks[t].getEvents().get(i)).getChannel();
                    // A single track holding voice events on two different channels is enough.
                    if (n != -1 && n != cn) {
                        return true;
                    }
                    n = cn;
                }
            }
        }
        return false;
    }

    /**
     * Returns index of Integer that contains given value
     *
     * @param vector Vector of Integer objects
     * @param value Value to search in the Integer objects
     * @return Index of searched Integer object, -1 if not found
     */
    private int indexOfInteger(Vector vector, int value) {
        for (int i = 0; i < vector.size(); i++) {
            if (((Integer)vector.get(i)).intValue() == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the tracks so that each track with voice events is split
     * into one track per channel, with events ordered by time.
     */
    public void rebuild() {
        Vector tracksPosit = getTrackNumbers();

        Vector memberships = new Vector();
        Vector newTracks = new Vector();

        for (int currentTrack = 0; currentTrack < tracks.length; currentTrack++) {
            // Only tracks containing voice events are split. The others are kept unchanged at the
            // front of the result.
            if (indexOfInteger(tracksPosit, currentTrack) == -1) {
                for (int ind = 0, time = 0, index = -1; ind < tracks[currentTrack].getEvents().size(); ind++) {
                    Event currentEvent = (Event)tracks[currentTrack].getEvents().get(ind);
                    // Events are retimed in place, so the new tracks share event objects with the
                    // old ones.
                    time += currentEvent.getTime();
                    short currentChannel = -1;
                    if (currentEvent instanceof VoiceEvent) {
                        currentChannel = ((VoiceEvent)currentEvent).getChannel();
                    } else if (currentEvent instanceof EndTrackMetaEvent) {
                        // The original end-of-track events are dropped, and one is added per new
                        // track below.
                        continue;
                    } else {
                        // Other events take the channel of the next voice event, or of the last
                        // earlier one if none follows. A track reaching here holds at least one
                        // voice event, so an index is always found.
                        int val = findIndex(tracks[currentTrack].getEvents(), ind);
                        currentChannel = ((VoiceEvent)tracks[currentTrack].getEvents().get(val)).getChannel();
                    }
                    index = indexOfInteger(memberships, currentChannel);
                    if (index == -1) {
                        Integer channel = new Integer(currentChannel);
                        memberships.add(channel);
                        SPMIDITrack tr = new SPMIDITrack();
                        // store absolute time; converted back to delta times below
                        currentEvent.setTime(time);
                        tr.getEvents().add(currentEvent);
                        newTracks.add(tr);
                    } else {
                        ((SPMIDITrack)newTracks.get(index)).append(time, currentEvent);
                    }
                }
            }
        }

        class EventTimeComparator implements Comparator {
            public int compare(Object object1, Object object2) {
                if (object1 instanceof Event && object2 instanceof Event) {
                    int o1Time = ((Event)object1).getTime();
                    int o2Time = ((Event)object2).getTime();
                    return (o1Time - o2Time);
                }
                return 0;
            }
        }

        // Sort events in newly created tracks
        for (int ind = 0; ind < newTracks.size(); ind++) {
            // Sorts by absolute time. Collections.sort is stable, so events on the same tick keep
            // their order.
            Collections.sort(((SPMIDITrack)newTracks.get(ind)).getEvents(), new EventTimeComparator());
        }

        // Apply End Track meta events for all newly created tracks
        for (int i = 0; i < newTracks.size(); i++) {
            ((SPMIDITrack)newTracks.get(i)).append(((Event)((SPMIDITrack)newTracks.get(i)).getEvents().lastElement()).getTime(), new EndTrackMetaEvent());
        }

        // Convert absolute times of events in new tracks to delta times
        for (int i = 0; i < newTracks.size();i++) {
            // The first event keeps its absolute time as its delta, and later ones become
            // differences. Example: 0, 96, 192 become 0, 96, 96. The end-of-track added at the
            // last event's time becomes delta 0.
            if (((SPMIDITrack)newTracks.get(i)).getEvents().size() >= 1) {
                int time = ((Event)((SPMIDITrack)newTracks.get(i)).getEvents().get(0)).getTime();
                for (int j = 1; j < ((SPMIDITrack)newTracks.get(i)).getEvents().size(); j++) {
                    int lastTime = ((Event)((SPMIDITrack)newTracks.get(i)).getEvents().get(j)).getTime();
                    ((Event)((SPMIDITrack)newTracks.get(i)).getEvents().get(j)).setTime(lastTime - time);
                    time = lastTime;
                }
            }
        }

        // Join all tracks into the one file
        SPMIDITrack[] newMidi = new SPMIDITrack[tracksPosit.size() + newTracks.size()];
        // Voice-free tracks come first in their original order, then one track per channel in
        // order of first appearance.
        for (int i = 0; i < tracksPosit.size(); i++) {
            newMidi[i] = tracks[((Integer)tracksPosit.get(i)).intValue()];
        }
        for (int i = 0; i < newTracks.size(); i++) {
            newMidi[tracksPosit.size() + i] = (SPMIDITrack)newTracks.get(i);
        }
        tracks = newMidi;
    }

    /**
     * Finds the index of a voice event near the required event: the first
     * voice event after it, or, if there is none, the last voice event
     * before it.
     *
     * @param events Track's events
     * @param required Position of the event
     * @return Index of the found voice event, -1 if there is no voice event
     * in the track besides the required one
     */
    private int findIndex(Vector events, int required) {
        int index = -1;

        if (required - 1 >= 0) {
            for (int i = required - 1; i >= 0; i--) {
                if (events.get(i) instanceof VoiceEvent) {
                    index = i;
                    break;
                }
            }
        }

        // A following voice event, when there is one, overrides the earlier one found above.
        for (int i = required + 1; i < events.size(); i++) {
            if (events.get(i) instanceof VoiceEvent) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Gets the numbers of tracks that contain no voice events.
     *
     * @return Track numbers in Vector.
     */
    public Vector getTrackNumbers() {
        // The tracks listed here are the ones rebuild keeps as they are.
        Vector numbers = new Vector();

        for (int i = 0; i < tracks.length; i++) {
            boolean isChannel = false;
            for (int j = 0; j < tracks[i].getEvents().size(); j++) {
                if (tracks[i].getEvents().get(j) instanceof VoiceEvent) {
                    isChannel = true;
                    break;
                }
            }
            if (!isChannel) {
                numbers.add(new Integer(i));
            }
        }
        return numbers;
    }
}
