/*
 * Holds setup events decoded by an EventFactory, without delta times. parse reads events until the
 * declared size is reached or passed, and throws on read errors. convert writes every event and
 * then any SysEx events held in sysExMessages elements 0 and 1, and wraps the body in the chunk id
 * and length. Unlike sequence data, SysEx events are not removed after writing, so repeated
 * converts repeat them.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.sound.smaf.events.EventFactory;
import com.norvitra.rtcreator.sound.smaf.events.HandyEventFactory;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class SMAFSetupData implements SMAFChunk
{
    /**
     * Protected so subclasses can reach it directly. SMAFPhraseTrack uses the event positions as
     * instrument numbers through getEvent.
     */
    protected List events = new ArrayList();

    private EventFactory eventFactory;

    
    /**
     * When non-empty, elements 0 and 1 must exist and must hold SysExEvent Vectors or null; the
     * setter shares the caller's Vector.
     */
    private Vector sysExMessages = new Vector();
      
    
    public SMAFSetupData()
    {
        this(new HandyEventFactory());
    }

    public SMAFSetupData(EventFactory eventFactory)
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

    public int parse(byte[] bs, int offset) throws RingtoneParseException
    {
        // Returning 0 when the id is absent lets callers skip a missing setup chunk.
        if (!NumericUtils.arraysMatch(bs, getChunkId(), offset))
            return 0;
        else
            offset += getChunkId().length;

        bs = NumericUtils.partOfArray(bs, offset);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));

        int size = 0;
        try
        {
            size = dis.readInt();
            offset += 4;
            int bytesRead = 0;

            // bytesRead is the sum of the factory's per-event byte counts. An event that runs past
            // size still ends the loop, and the return value still uses the declared size.
            while (bytesRead < size)
            {
                SMAFEvent event = eventFactory.createEvent(dis);
                bytesRead += eventFactory.getBytesRead();
                events.add(event);
            }
        } catch (IOException ioe)
        {
            throw new RingtoneParseException("Error reading Setup Data Chunk");
        }

        return size + 4 + 4;
    }

    public byte[] convert() throws RingtoneConvertException
    {
        // No events means no bytes, even if SysEx messages are pending.
        if (events.size() > 0)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(baos);
            try
            {
                for (Iterator iter = events.iterator(); iter.hasNext();)
                {
                    ((SMAFEvent) iter.next()).convert(dos);
                }
                // SysEx events are appended after all setup events in list order, with no delta
                // times.
                if ((sysExMessages.size() != 0) && (sysExMessages.get(0) != null))
                {
                    for (int i=0; i<((Vector) this.getSysExMessages().get(0)).size(); i++)
                    {
                        SMAFEvent event = (SMAFEvent)((Vector) this.getSysExMessages().get(0)).get(i);   
                        event.convert(dos);
                    }
                }
                if ((sysExMessages.size() != 0) && (sysExMessages.get(1) != null))
                {
                    for (int i=0; i<((Vector) this.getSysExMessages().get(1)).size(); i++)
                    {
                        SMAFEvent event = (SMAFEvent)((Vector) this.getSysExMessages().get(1)).get(i);   
                        event.convert(dos);
                    }
                }
                
                
            } catch (IOException ioe)
            {
                throw new RingtoneConvertException(
                        "Error writing Setup Data Chunk");
            }

            // The body is wrapped only after it is complete so the length field matches it
            // exactly.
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
                        "Error writing Setup Data Chunk");
            }

            return baos.toByteArray();
        }
        return new byte[0];
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("SetupData: ");
        sb.append(events);
        sb.append("\n");

        return sb.toString();
    }

    public void addEvent(SMAFEvent event)
    {
        events.add(event);
    }
    
    public boolean isEmpty()
    {
        return events.isEmpty();
    }
    
    public List getEvents()
    {
        return events;
    }
    
    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and the cast fails for a
     * non-SMAFEvent element.
     */
    public SMAFEvent getEvent(int index)
    {
        return (SMAFEvent)events.get(index);
    }
}
