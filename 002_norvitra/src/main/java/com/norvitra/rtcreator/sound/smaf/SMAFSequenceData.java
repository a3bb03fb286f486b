/*
 * Holds an ordered list of events whose durations are delta times, decoded and encoded by an
 * EventFactory. parse reads delta/event pairs until the declared size or an end-of-sequence
 * marker, and marks the source invalid on read errors instead of throwing. convert writes each
 * delta and event, inserts pending SysEx events whose duration equals the current delta, uses
 * short note forms for repeated velocities, appends EOS, and wraps the body in an id and length.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.sound.smaf.events.EventFactory;
import com.norvitra.rtcreator.sound.smaf.events.HandyEventFactory;
import com.norvitra.rtcreator.sound.smaf.events.MobileNoteEvent;
import com.norvitra.rtcreator.sound.smaf.events.NOPEvent;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class SMAFSequenceData implements SMAFChunk
{
    /**
     * The list order is the write order, and each event's duration is its delta from the previous
     * event.
     */
    private List events = new ArrayList();

    private EventFactory eventFactory;

    private boolean sourceValid = true;

    /**
     * When non-empty, elements 0 and 1 must exist (either may be null) and must hold SysExEvent
     * Vectors. convert removes each SysEx event it writes, so a second convert will not repeat
     * them.
     */
    private Vector sysExMessages = new Vector();
    
    public SMAFSequenceData()
    {
        this(new HandyEventFactory());
    }

    public SMAFSequenceData(EventFactory eventFactory)
    {
        this.eventFactory = eventFactory;
    }
    
    
    public Vector getSysExMessages()
    {
        return sysExMessages;
    }

    
    public void setSysExMessages(Vector sysExMessages)
    {
        this.sysExMessages = sysExMessages;
    }

    
    /**
     * Returns the declared size plus 8, or 0 when the chunk id is not at offset.
     */
    public int parse(byte[] bs, int offset, int appendTime)
            throws RingtoneParseException
    {
        if (!NumericUtils.arraysMatch(bs, getChunkId(), offset))
            return 0;
        else
            offset += getChunkId().length;

        byte[] chunkData = NumericUtils.partOfArray(bs, offset);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunkData));

        int size = 0;
        try
        {
            size = dis.readInt();
            offset += 4;
            int bytesRead = 0;

            // The absolute offset runs in step with bytesRead so the end-of-sequence marker can be
            // tested in bs. The loop stops there while more than four bytes follow offset, and the
            // marker is never decoded as an event.
            while (bytesRead < size)
            {                                
                //test for the end of sequence
                if ((offset + 4 < bs.length)
                        && NumericUtils.arraysMatch(bs,
                                SMAFConstants.END_OF_SEQUENCE, offset))
                    break;

                int deltaTime = eventFactory.getDeltaTime(dis);
                // The byte count is derived from the decoded delta value, not measured from the
                // stream.
                int deltaTimeLength = eventFactory.getDeltaTimeLength(deltaTime);                

                bytesRead += deltaTimeLength;
                offset += deltaTimeLength;

                SMAFEvent event = eventFactory.createEvent(dis);
                int eventBytes = eventFactory.getBytesRead();

                // appendTime is compared with the running byte count. Events whose delta bytes end
                // at or before appendTime get duration 0, and later events keep their delta.
                if (bytesRead > appendTime)
                    event.setDuration(deltaTime);
                else
                    event.setDuration(0);

                bytesRead += eventBytes;
                offset += eventBytes;

                events.add(event);
            }
        } catch (IOException ioe)
        {
            // SMAF file failed to be parsed, so we set a flag so the parent will know
            setSourceValid(false);
        }

        // Returned even after an early break or a read failure, where the events read so far are
        // kept and only sourceValid is cleared.
        return size + 4 + 4;
    }

    public byte[] convert() throws RingtoneConvertException
    {
        // An empty list, or a single NOP event, yields zero bytes so the chunk (and a phrase track
        // holding it) is dropped.
        if (events.size() <= 1)
        {
            if (events.size() <= 0
                    || events.get(0) instanceof NOPEvent)
            {
                return new byte[0];
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            //keep track of the last velocity recorded on each channel
            int[] lastVelocities = new int[16];
            // Starting every channel at -1 forces the long form for each channel's first note.
            // Channels must fall between 0 and 15.
            Arrays.fill(lastVelocities, -1);
            for (Iterator iter = events.iterator(); iter.hasNext();)
            {
                SMAFEvent event = (SMAFEvent) iter.next();
                int deltaTime = event.getDuration();
                // A SysEx event whose duration equals this event's delta is written just before
                // it, with that same delta. It is then removed, and stepping i back keeps the next
                // element from being skipped.
                if ((sysExMessages.size() != 0) && (sysExMessages.get(0) != null))
                {
                    for (int i=0; i<((Vector) getSysExMessages().get(0)).size(); i++)
                    {
                        SMAFEvent event2 = (SMAFEvent)((Vector) getSysExMessages().get(0)).get(i);   
                        int deltaTime2 = event2.getDuration();
                        if (deltaTime == deltaTime2)
                        {
                            
                            eventFactory.writeDeltaTime(deltaTime, dos);
                            
                            event2.convert(dos);
                            ((Vector) getSysExMessages().get(0)).remove(i);
                            i--;
                        }
                    }
                }  
                if ((sysExMessages.size() != 0) && (sysExMessages.get(1) != null))
                {
                    for (int i=0; i<((Vector) getSysExMessages().get(1)).size(); i++)
                    {
                        SMAFEvent event2 = (SMAFEvent)((Vector) getSysExMessages().get(1)).get(i);   
                        int deltaTime2 = event2.getDuration();
                        if (deltaTime == deltaTime2)
                        {
                            
                            eventFactory.writeDeltaTime(deltaTime, dos);
                            
                            event2.convert(dos);
                            ((Vector) getSysExMessages().get(1)).remove(i);
                            i--;
                        }
                    }
                }                

                // Written after any matched SysEx events so that each event keeps its own delta
                // prefix.
                eventFactory.writeDeltaTime(deltaTime, dos);
                //use the short form when the velocity matches the channel's last one
                if (event instanceof MobileNoteEvent)
                {
                    int channel = event.getChannel();
                    if (((MobileNoteEvent)event).getVelocity() == lastVelocities[channel])
                    {                    
                        ((MobileNoteEvent)event).convertShort(dos);
                    }
                    else
                    {
                        ((MobileNoteEvent)event).convertLong(dos);
                    }
                    lastVelocities[channel] = ((MobileNoteEvent)event).getVelocity();
                }
                else
                    event.convert(dos);
            }

            eventFactory.writeEOS(dos);

        } catch (IOException ioe)
        {
            throw new RingtoneConvertException(
                    "Error writing Sequence Data Chunk");
        }

        // The body is built first so its exact length can go into the header. For example, a
        // 10-byte body becomes the id, the int 10, and those 10 bytes.
        byte[] bytes = baos.toByteArray();

        baos = new ByteArrayOutputStream();

        dos = new DataOutputStream(baos);
        try
        {
            dos.write(getChunkId());
            dos.writeInt(bytes.length);
            dos.write(bytes);

        } catch (IOException ioe)
        {
            throw new RingtoneConvertException(
                    "Error writing Sequence Data Chunk");
        }

        return baos.toByteArray();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("Data Sequence: ");
        sb.append(events);
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Returns the live list, so callers such as createHandyPhone add events that convert will
     * write.
     */
    public Collection getEvents()
    {
        return events;
    }

    public void addEvent(SMAFEvent event)
    {
        events.add(event);
    }
    
    public void addEvent(int index, SMAFEvent event)
    {
        events.add(index, event);
    }

    /**
     * Indicates whether the initial source SMAF file is valid 
     * (can be parsed correctly)
     * 
     * @return true if the source SMAF was able to be parsed
     */
    public boolean isSourceValid()
    {
        return sourceValid;
    }

    /**
     * Indicates whether the initial source SMAF file is valid 
     * (can be parsed correctly)
     * 
     * @param valid true if the source SMAF was able to be parsed
     */
    public void setSourceValid(boolean valid)
    {
        sourceValid = valid;
    }
}
