/*
 * Track chunk that serializes its event list into a track body and prefixes it with the track type
 * and the body length. Events carry absolute times, which are turned into delta times. Gaps longer
 * than 255 ticks are filled with NOP events. The first track also begins with a timebase and tempo
 * event.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import com.norvitra.rtcreator.sound.compact.CompactMediaFile;
import com.norvitra.rtcreator.sound.compact.events.Event;
import com.norvitra.rtcreator.sound.compact.events.NOPEvent;
import com.norvitra.rtcreator.sound.compact.events.TimebaseTempoEvent;
import com.norvitra.rtcreator.sound.compact.events.WaveExtensibleInfoEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CompactMediaFileTrackChunk extends CompactMediaFileChunk
{
	private Vector events = new Vector();

	public CompactMediaFileTrackChunk()
	{
		setType(CompactMediaFile.TRACK);
	}

	public CompactMediaFileTrackChunk(int size)
	{
		super(CompactMediaFile.TRACK, size);
	}

	/**
	 * @param size
	 *            Chunk size
	 * @param events
	 *            Track events
	 */
	public CompactMediaFileTrackChunk(int size, Vector events)
	{
		super(CompactMediaFile.TRACK, size);
		this.events = events;
	}

	public Vector getEvents()
	{
		return events;
	}

	public void setEvents(Vector events)
	{
		this.events = events;
	}

	/**
	 * Events must be in ascending time order; a time before the previous one produces a negative
	 * delta. Returns null if writing fails.
	 */
	public byte[] getBytes(int index, int timeBase, int tempo)
	{
		byte[] b = null;
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int totalTime = 0;

			if (index == 0)
			{
				// Write timebase tempo event into the first track
				int timeBaseCode = CompactMediaFile.getTimeBaseIndex(timeBase);
				// The second value is 60000000 / tempo, so a tempo of 120 gives 500000; a tempo of
				// 0 throws an ArithmeticException.
				output.write(new TimebaseTempoEvent((byte) (0xC0 + timeBaseCode), 60000000 / tempo).getBytes(0));
			}

			for (int i = 0; i < events.size(); i++)
			{
				// Converts the absolute time into a delta from the previous event, then records
				// the absolute time for the next iteration.
				int time = ((Event) events.get(i)).getTime() - totalTime;
				totalTime = ((Event) events.get(i)).getTime();

				int nopCount = 0;
				// Each NOP absorbs 255 ticks. A delta of 600 writes two NOPs and leaves 90 for the
				// event itself.
				while (time > 255)
				{
					// Write NOP events
					output.write(new NOPEvent((byte) 0).getBytes(255));
					time -= 255;
					nopCount++;
				}

				// Check if wave extensible info event has previous flag set
				if (events.get(i) instanceof WaveExtensibleInfoEvent)
				{
					if (((WaveExtensibleInfoEvent) events.get(i)).getPreviousFlag() == 1)
					{
						// Check wave mode
						if (((WaveExtensibleInfoEvent) events.get(i)).getWaveMode() != 2)
						{
							WaveExtensibleInfoEvent event = ((WaveExtensibleInfoEvent) events.get(i));
							// Moves the packet offset by 4 for each inserted NOP when the previous
							// flag is 1 and the wave mode is not 2. The change is made on the
							// event object itself, so it persists after this call.
							event.setPacketOffset(event.getPacketOffset() + nopCount * 4);
						}
					}
				}

				output.write(((Event) events.get(i)).getBytes(time));
			}

			ByteArrayOutputStream output2 = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(output2);
			dataOutput.write(CompactMediaFile.TRACK.getBytes());
			// The length field counts only the event bytes, not the type string or this int.
			dataOutput.writeInt(output.toByteArray().length);
			dataOutput.write(output.toByteArray());

			b = output2.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return b;
	}
}
