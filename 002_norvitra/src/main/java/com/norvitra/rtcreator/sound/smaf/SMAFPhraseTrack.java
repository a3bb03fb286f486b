/*
 * Represents a phrase track chunk that owns one setup data chunk and one sequence data chunk.
 * parse checks the chunk id, reads the size and two version bytes, and then lets each nested chunk
 * read itself from the running offset. convert writes both chunks back behind a header.
 * createHandyPhone merges per-channel event lists into one time-ordered list. convertToParts maps
 * each part's instrument to the closest of 128 built-in patterns and lengthens notes shorter than
 * 120 ms.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.VibraPart;
import com.norvitra.rtcreator.sound.smaf.events.HandyNoteEvent;
import com.norvitra.rtcreator.sound.smaf.events.NOPEvent;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;
import com.norvitra.rtcreator.sound.smaf.events.SysExEvent;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SMAFPhraseTrack extends SMAFTrack
{
    public SMAFPhraseTrack()
    {
        setupData = new SMAFPhraseSetupData();
        sequenceData = new SMAFPhraseSequenceData();
    }
    
    @Override
    public byte[] getChunkId()
    {
        return getChunkIdBase();
    }

    public static byte[] getChunkIdBase()
    {
        return "MMMG".getBytes();
    }

    @Override
    public byte getFormatType()
    {
        return 0x00;
    }

    @Override
    public byte getTimeBaseD()
    {
        return 17;
    }

    @Override
    public byte getTimeBaseG()
    {
        return 17;
    }

    /**
     * Returns the number of bytes the chunk occupies: the declared size plus 8 for the id and the
     * size field. This is not the offset the nested parsers reach.
     */
    @Override
    public int parse(byte[] data, int offset) throws RingtoneParseException
    {
        byte[] chunkData = NumericUtils.partOfArray(data, offset);
        if (!NumericUtils.arraysMatch(chunkData, getChunkIdBase()))
        {
            throw new RingtoneParseException("Invalid Track Chunk header provided");
        }

        offset += getChunkIdBase().length;

        chunkData = NumericUtils.partOfArray(chunkData, getChunkIdBase().length);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                chunkData));

        int size = 0;
        try
        {
        	size = dis.readInt();
        	offset+=4; //chunk size

            dis.readShort();
            offset+=2; //file version
            // Each nested parse returns the bytes it consumed, or 0 when its id is absent. A
            // missing setup chunk therefore leaves offset pointing at the sequence chunk.
            offset+=setupData.parse(data, offset);
            // With an appendTime of 0, each parsed event keeps its delta time as its duration
            // whenever that delta took at least one byte.
            offset+=sequenceData.parse(data, offset, 0);
        } catch (IOException ioe)
        {
            throw new RingtoneParseException("Error reading Track Chunk");
        }

        return size + 4 + 4;
    }

    /**
     * Each inner list holds one channel's events, and each event's duration is the gap after that
     * channel's previous event. The events are mutated in place and added to the track's live
     * event list. Example: channel 0 with durations 10,10 and channel 1 with duration 15 end at
     * 10, 20 and 15. The output is channel 0 with delta 10, then channel 1 with delta 5, then
     * channel 0 with delta 5.
     */
    public static SMAFTrack createHandyPhone(ArrayList messages, byte gatetime, byte qLength)
    {
        SMAFTrack track = new SMAFPhraseTrack();        

        Collection events = track.sequenceData.getEvents();

        SMAFEvent newEvent = null;

        int oldTime = 0;
        int newTime = 0;
        int endChannel = 0;
        int endChannelTime = 0;
        int nopTime = 0;
        boolean done = false;

        // Per-channel cursor into each list, while currentTime holds the absolute end time of each
        // channel's last emitted event.
        int[] currentIndex = new int[messages.size()];
        Arrays.fill(currentIndex, 0);

        int[] currentTime = new int[messages.size()];
        Arrays.fill(currentTime, 0);

        while (!done)
        {
            done = true;
            endChannelTime = Integer.MAX_VALUE;
            endChannel = 0;

            // get end events
            for (int i = 0; i < messages.size(); i++)
            {
                if (currentIndex[i] < ((ArrayList) messages.get(i)).size())
                {
                    done = false;
                    int eventTime = currentTime[i] + ((SMAFEvent) ((ArrayList) messages
                            .get(i)).get(currentIndex[i])).getDuration();
                    // Strict comparison lets the lowest channel index win ties.
                    if (endChannelTime > eventTime)
                    {
                        endChannelTime = eventTime;
                        endChannel = i;
                    }
                }
            }

            if (!done)
            {
                // get next event
                newEvent = (SMAFEvent) ((ArrayList) messages.get(endChannel))
                        .get(currentIndex[endChannel]);
                newTime = endChannelTime;
                // The absolute end time becomes a delta from the previously emitted event on any
                // channel.
                newEvent.setDuration(newTime - oldTime);
                newEvent.setChannel(endChannel);
                if (newEvent instanceof HandyNoteEvent)
                {
                    // Only the most recent HandyNoteEvent's gate time is kept to size the closing
                    // NOP.
                    nopTime = ((HandyNoteEvent) newEvent).getGateTime();
                }

                events.add(newEvent);

                oldTime = newTime;

                currentIndex[endChannel]++;
                currentTime[endChannel] = endChannelTime;

            }
        }

        // Final nop for release time
        NOPEvent nopEvent = new NOPEvent();
        // Integer scaling: for example, gate time 30 with qLength 48 and gatetime 24 gives 60.
        // gatetime must be non-zero, and if there are no note events the NOP lasts 0.
        nopTime = nopTime * qLength / gatetime;
        nopEvent.setDuration(nopTime);
        events.add(nopEvent);

        return track;
    }

    @Override
    public byte[] convert() throws RingtoneConvertException
    {            

        byte[] setupDataBytes = setupData.convert();
        
        byte[] sequenceDataBytes = sequenceData.convert();

        // An empty sequence chunk drops the whole track, setup data included, so the caller gets
        // zero bytes.
        if (sequenceDataBytes.length == 0)
        {              
            
            return new byte[0];        
                 
        }

        // Allocated only for its length, which becomes the size field. It counts the two bytes
        // written next plus both nested chunks, but not the id or the size field itself.
        byte[] bytes = new byte[setupDataBytes.length
                                + sequenceDataBytes.length + 2];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.write(getChunkId());
            dos.writeInt(bytes.length);
            dos.writeByte(1);
            dos.writeByte(20);
            dos.write(setupDataBytes);
            dos.write(sequenceDataBytes);

        } catch (IOException ioe)
        {
            throw new RingtoneConvertException(
                    "Error writing Phrase Track Chunk");
        }

        return baos.toByteArray();
    }

    @Override
    public Part[] convertToParts(int totalTime, int tempo, int ticksPerQuarter,
            PCMScore pcmScore, VibraPart vibraPart)
    {
        Part[] parts = super.convertToParts(totalTime, tempo, ticksPerQuarter,
                pcmScore, vibraPart);

        // convert the instruments
        for (int i = 0; i < parts.length; i++)
        {
            // A part with no instrument (-1) uses setup event 0. The instrument number is used as
            // an index into the setup events, which must be SysExEvent instances.
            int partInstrument = parts[i].getInstrument();
            if (partInstrument == -1)
            {
                partInstrument = 0;
            }

            byte[] instSysEx = ((SysExEvent) setupData
                    .getEvent(partInstrument)).getData();
            partInstrument = getNearestInstrument(instSysEx);

            parts[i].setInstrument(partInstrument);
        }

        // make sure each note is not too short
        for (int i = 0; i < parts.length; i++)
        {
            int ticksAdded = 0;
            for (int j = 0; j < parts[i].getNotes().size(); j++)
            {
                TimeNote note = parts[i].getNote(j);
                // Each note is first shifted by the ticks added to earlier notes in the same part,
                // so lengthening one note pushes every later note back and keeps the gaps between
                // them.
                note.setTime(note.getTime() + ticksAdded);
                int noteTime = RingtoneUtils.getMicrosecondsFromTicks(note
                        .getDuration(), tempo, ticksPerQuarter);

                if (noteTime < 120000) // 120ms
                {
                    // For example, if 120 ms equals 48 ticks at this tempo, a 30-tick note grows
                    // by 18 and every later note starts 18 ticks later.
                    int newLength = RingtoneUtils.getTicksFromMicroseconds(
                            120000, tempo, ticksPerQuarter);


                    int ticksToAdd = newLength - note.getDuration();
                    ticksAdded += ticksToAdd;


                    note.setDuration(note.getDuration() + ticksToAdd);
                }

            }
        }


        return parts;
    }

    /**
     * Scores instruments 0 to 127 by counting the bits where each generated pattern differs from
     * instSysEx. The first lowest score wins, and 0 is returned if no score beats the starting
     * bound of instSysEx.length*256.
     */
    private int getNearestInstrument(byte[] instSysEx)
    {
        int instrument = 0;
        int numInstruments = 128;

        int instrumentDifference = instSysEx.length * 256;

        for (int i = 0; i < numInstruments; i++)
        {
            byte[] testSysEx = SMAFConstants.getSysExDataMa2((byte) i,
                    (byte) 0);

            int testDifference = getDataDifference(instSysEx, testSysEx);

            if (testDifference < instrumentDifference)
            {
                instrument = i;
                instrumentDifference = testDifference;
            }

        }
        
        
        return instrument;
    }

    /**
     * Aligns compareData so it ends one byte before the end of testData. With lengths 10 and 6,
     * testData indices 3 to 8 are compared. testData must be longer than compareData or the index
     * goes out of range.
     */
    private int getDataDifference(byte[] testData, byte[] compareData)
    {
        int difference = 0;

        for (int i = 0; i < compareData.length; i++)
        {
            difference += getDifference(
                    testData[(testData.length - compareData.length) + i - 1],
                    compareData[i]);
        }

        return difference;
    }

    /**
     * Counts the set bits of the XOR. The arithmetic shift fills only the high bits, so each
     * original bit is tested exactly once. Example: 0x0F and 0x03 differ in 2 bits.
     */
    private int getDifference(byte b1, byte b2)
    {
        byte xor = (byte) (b1 ^ b2);
        int difference = 0;
        for (int i = 0; i < 8; i++)
        {
            difference += xor & 1;
            xor >>= 1;
        }

        return difference;
    }
}
