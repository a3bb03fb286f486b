/*
 * Reduces a multi-part ringtone to a limited set of instruments and a maximum number of
 * simultaneous notes. On a clone, it normalizes instrument numbers (drums are moved to 128 and
 * above), optionally folds all drum parts into one with capped voices, and keeps only parts whose
 * instrument is among those of the most important parts. It then interleaves all notes and all
 * events by time into a MultiTrack, where NoteDispatcher shortens the oldest sounding note
 * whenever the limit would be exceeded. Finally it rebuilds one Part per instrument with fresh
 * channels, and vibra and lights parts are replaced by empty ones.
 */
package com.norvitra.rtcreator.utils;

import com.norvitra.rtcreator.LightsPart;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.VibraPart;
import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.Event;
import com.norvitra.rtcreator.sound.spmidi.events.VoiceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MultipassPolyphonyReducer implements com.norvitra.rtcreator.utils.PolyphonyReducer {

	private int drumPolyphony;
	
	public MultipassPolyphonyReducer() {
		this(-1); // no polyphony limit for drums
	}
	
	public MultipassPolyphonyReducer(int drumPolyphony) {
		this.drumPolyphony = drumPolyphony;
	}
	
	/**
	 * maxParts limits distinct instruments, not parts, and maxPolyphony of zero or less means no
	 * note limit. Steps must stay in this order, since instrument choice relies on drums already
	 * being shifted to 128 and above.
	 */
	public PolyRingtone reducePolyphony(PolyRingtone polyRingtone, int maxParts, int maxPolyphony) {
		PolyRingtone reduced = (PolyRingtone) polyRingtone.clone();
		Vector sourceParts = assignInstruments(reduced.getScore().getParts());
		
		if (drumPolyphony != -1)
			sourceParts = reduceDrumsPolyphony(sourceParts);
		
		Set chosenInstruments = chooseInstruments(sourceParts,maxParts);
		List sortedParts = sortTracks(sourceParts);
		sortedParts = replaceInstruments(sortedParts,chosenInstruments);
		MultiTrack multiTrack = mergeTracks(sortedParts, maxPolyphony);
		
		Vector parts = getInstrumentalParts(multiTrack);
		
		reduced.getScore().setParts(parts);
		reduced.setVibraPart(new VibraPart());
		reduced.setLightsPart(new LightsPart());

		return reduced;		
	}

	/**
	 * Only the polyphony cap applies here. A part with no notes yields no rebuilt part, so a clone
	 * of the input is returned. Otherwise the result is placed on channel 0, or on channel 9 with
	 * instrument 0 if the input was on channel 9.
	 */
	public Part reducePolyphony(Part part, int maxPolyphony) {
		List tracks = new ArrayList();
		tracks.add(part.clone());
		MultiTrack multiTrack = mergeTracks(tracks, maxPolyphony);
		Vector partVector = getInstrumentalParts(multiTrack);		
		if (partVector.isEmpty())
			return (Part) part.clone();
		return (Part) partVector.get(0);
	}

	private Vector assignInstruments(Vector sourceParts) {
		for (Iterator it = sourceParts.iterator();it.hasNext();) {
			Part part = (Part) it.next();
			if (part.getInstrument() == -1) // undefined instrument
					part.setInstrument(0);
			// Channel 9 is the drum channel; adding 128 moves drums out of the 0 to 127 program
			// range so instrumentDistance can tell them apart. An undefined drum instrument
			// becomes 0, then 128.
			if (part.getChannel() == 9) {
				part.setInstrument(part.getInstrument() + 128);
			}
		}
		return sourceParts;
	}

	/**
	 * Folds every channel-9 part into one, splits it into monophonic voices and keeps the first
	 * drumPolyphony of them. For example, a limit of 2 with four voices keeps voices 0 and 1. If
	 * the merged drums have no notes, nothing is added back.
	 */
	private Vector reduceDrumsPolyphony(Vector sourceParts) {

		Part drums = new Part();
		drums.setChannel(9);
		for (Iterator it = sourceParts.iterator();it.hasNext();) {
			Part part = (Part) it.next();
			if (part.getChannel() == 9) {
				if (drums.getInstrument() == -1)
					drums.setInstrument(part.getInstrument());
				drums.mergeWith(part);
				it.remove();
			}
		}				
		
		if (drums.getNotes().size() > 0 && drumPolyphony > 0) {
			Vector mono = drums.getMonoParts();
			if (mono.size() > drumPolyphony)
				mono.setSize(drumPolyphony); // limit polyphony
			drums.getNotes().clear(); // clear all notes
			
			for (int i=0;i<mono.size();i++)
				drums.mergeWith((Part) mono.get(i)); // concatenate the monophonic parts
			
			sourceParts.add(drums);
		}
		
		return sourceParts;			
	}
	
	/**
	 * Walks parts in importance order and collects distinct instruments until maxParts are held;
	 * repeats do not count. For example, an importance order of 0, 0, 40, 128 with maxParts 2
	 * yields {0, 40}. A maxParts of zero yields an empty set, which later removes every part.
	 */
	private Set chooseInstruments(Vector sourceParts, int maxParts) {
		Set instruments = new HashSet();
		List sorted = RingtoneUtils.sortMonoPartsByImportance(sourceParts);
		int i = 0;
		while (i < sorted.size() && instruments.size() < maxParts) {
			Part part = (Part) sorted.get(i++);
			instruments.add(new Integer(part.getInstrument()));
		}		
		return instruments;
	}

	private List sortTracks(Vector sourceParts) {
		return RingtoneUtils.sortMonoPartsByImportance(sourceParts);
	}

	/**
	 * A part survives only at distance 0: its own instrument was chosen, or it is a drum and some
	 * drum value was chosen, in which case it takes that chosen drum number. With an empty set
	 * minDist stays at Integer.MAX_VALUE and the part is removed.
	 */
	private List replaceInstruments(List sortedParts, Set chosenInstruments) {
		for (Iterator it = sortedParts.iterator(); it.hasNext();) {
			Part part = (Part) it.next();
			int instrument = part.getInstrument();
			int minDist = Integer.MAX_VALUE;
			int nearest = 0;
			for (Iterator it1 = chosenInstruments.iterator();it1.hasNext();) {
				int chosenInstrument = ((Integer) it1.next()).intValue();
				int distance = instrumentDistance(instrument, chosenInstrument);
				if (distance < minDist) {
					minDist = distance;
					nearest = chosenInstrument;
				}
			}
			if (minDist < 1) { // keep only the same instrument (or drums)
				part.setInstrument(nearest);
			} else {
				it.remove();
			}
		}		
		return sortedParts;
	}
	
	/**
	 * Returns 0 for the same instrument or any two drums, 1 for the same instrumentGroup, 2 for
	 * the same generalGroup and 3 otherwise, including drum versus melodic. For example, programs
	 * 0 and 9 fall in groups 0 and 1, which both map to general group 0, giving 2.
	 */
	private int instrumentDistance(int i1, int i2) {
		if (i1 >= 128 && i2 >= 128)
			return 0; // all drums are the same instrument
		if ((i1 >= 128 && i2 < 128) || (i1 < 128 && i2 >= 128))
			return 3; // those cannot interchange
						
		if (i1 == i2)
			return 0;				
		if (instrumentGroup[i1] == instrumentGroup[i2])
			return 1;
		if (generalGroup[instrumentGroup[i1]] == generalGroup[instrumentGroup[i2]])
			return 2;
		return 3;
	}

	/**
	 * Notes and events are merged into separate lists; only notes pass through the polyphony cut,
	 * and events are carried over unchanged.
	 */
	private MultiTrack mergeTracks(List sortedParts, int maxPolyphony) {
		MultiTrack multiTrack = new MultiTrack();

		mergeTrackNotes(sortedParts, multiTrack);
		mergeTrackEvents(sortedParts,multiTrack);		

		if (maxPolyphony > 0) {
			multiTrack = multiTrack.reducePolyphony(maxPolyphony);
		}
		
		return multiTrack;
	}

	private void mergeTrackNotes(List sortedParts, MultiTrack multiTrack) {
		boolean end = false;
		int[] idx = new int[sortedParts.size()];
		Arrays.fill(idx,0);
		
		while (!end) {
			int i = getFirstNoteTrack(sortedParts,idx);
			if (i >= 0) {
				Part part = (Part) sortedParts.get(i);
				
				multiTrack.add(part.getNote(idx[i]++),part.getInstrument(),part.getChannel() == 9,0);
			} else {
				end = true;
			}
		}
	}
	
	private int getFirstNoteTrack(List sortedParts, int[] idx) {
		int firstTime = Integer.MAX_VALUE;
		int track = -1;
		
		for (int i=0;i<sortedParts.size();i++) {
			Part part = (Part) sortedParts.get(i);
			if (idx[i] < part.getNotes().size()) {
				int t = part.getNote(idx[i]).getTime();
				if (t < firstTime) {
					track = i;
					firstTime = t;
				}
			}			
		}
		
		return track;
	}	
	
	/**
	 * Same merge as for notes, applied to events; each event keeps its source instrument and drum
	 * flag so it can be routed back to the rebuilt part.
	 */
	private void mergeTrackEvents(List sortedParts, MultiTrack multiTrack) {
		boolean end = false;
		int[] idx = new int[sortedParts.size()];
		Arrays.fill(idx,0);
		
		while (!end) {
			int i = getFirstEventTrack(sortedParts,idx);
			if (i >= 0) {
				Part part = (Part) sortedParts.get(i);
				
				multiTrack.add(part.getEvent(idx[i]++),part.getInstrument(),part.getChannel() == 9);
			} else {
				end = true;
			}
		}
	}	
	
	private int getFirstEventTrack(List sortedParts, int[] idx) {
		int firstTime = Integer.MAX_VALUE;
		int track = -1;
		
		for (int i=0;i<sortedParts.size();i++) {
			Part part = (Part) sortedParts.get(i);
			if (idx[i] < part.getEvents().size()) {
				int t = part.getEvent(idx[i]).getTime();
				if (t < firstTime) {
					track = i;
					firstTime = t;
				}
			}			
		}
		
		return track;
	}	
	
	/**
	 * Builds one Part per instrument in order of first note, with all drum notes gathered under
	 * key -1 on channel 9 with instrument 0. Other channels count the melodic parts made so far
	 * and skip 9. For example, with a drum part present, the first melodic part gets channel 0,
	 * the ninth gets 8 and the tenth gets 10.
	 */
	private Vector getInstrumentalParts(MultiTrack multiTrack) {
		Vector parts = new Vector();

		Map<Integer,Part> instruments = new HashMap<Integer,Part>();

		int nMultiNotes = multiTrack.size();

		/* notes */
		for (int i=0;i<nMultiNotes;i++) {
			MultiNote multiNote = multiTrack.getNote(i);
			int instrument = multiNote.getInstrument();
			boolean drum = multiNote.isDrum();
			
			if (drum) instrument = -1;
			
			Integer instObj = new Integer(instrument);			
			Part part;
			
			if (!instruments.containsKey(instObj)) {
				part = new Part();
				if (!drum) {
					part.setInstrument(instrument);
					
					int channel = parts.size();
					if (instruments.containsKey(new Integer(-1))) channel -= 1; // drum part uses no instrument channel
					if (channel >= 9) channel += 1; // skip the drum channel
					part.setChannel(channel);
				} else {
					part.setInstrument(0);
					part.setChannel(9);					
				}
				
				part.append(multiNote.getNote());				
				parts.add(part);
				instruments.put(instObj,part);
			} else {
				part = instruments.get(instObj);
				part.append(multiNote.getNote());
			}			
		}

		/* events */
		Vector multiEvents = multiTrack.getEvents();
		// Events whose instrument produced no notes are dropped. Kept events are cloned, and voice
		// events are moved to the rebuilt part's channel, because channels were reassigned above.
		for (int i=0;i<multiEvents.size();i++) {
			MultiEvent multiEvent = (MultiEvent) multiEvents.get(i);
			int instrument = multiEvent.getInstrument();
			boolean drum = multiEvent.isDrum();
			Part part;
			
			if (drum) instrument = -1;
			
			Integer instObj = new Integer(instrument);
			if (instruments.containsKey(instObj)) {
				part = instruments.get(instObj);			
				TimeEvent te = (TimeEvent) multiEvent.getEvent().clone();
				Event e = (Event) te.getEvent();
				if (e instanceof VoiceEvent) { // fix channel no
					((VoiceEvent) e).setChannel((short) part.getChannel());
				}
				
				part.append(te);
			}			
		}
		
		return parts;
	}
	
	/**
	 * A note tagged with its source instrument, drum flag and a priority; NoteDispatcher cuts the
	 * note with the highest priority first.
	 */
	class MultiNote implements Cloneable {
		TimeNote note;
		int instrument;
		boolean drum;
		int priority;
		
		public MultiNote(TimeNote note, int instrument, boolean drum, int priority) {
			this.note = note;
			this.instrument = instrument;
			this.drum = drum;
			this.priority = priority;
		}
		
		public TimeNote getNote() {
			return note;
		}
		public void setNote(TimeNote note) {
			this.note = note;
		}
		public int getInstrument() {
			return instrument;
		}
		public void setInstrument(int instrument) {
			this.instrument = instrument;
		}
		public boolean isDrum() {
			return drum;
		}
		public void setDrum(boolean drum) {
			this.drum = drum;
		}
		public int getPriority() {
			return priority;
		}
		public void setPriority(int priority) {
			this.priority = priority;
		}

		/**
		 * The TimeNote is cloned too, so NoteDispatcher can shorten durations without altering the
		 * source track's notes.
		 */
		public Object clone() {
			MultiNote multiNote = null;
			try {
				multiNote = (MultiNote) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			multiNote.note = (TimeNote) this.note.clone();
			return multiNote;
		}
	}
	
	class MultiEvent implements Cloneable {
		TimeEvent event;
		int instrument;
		boolean drum;
		
		public MultiEvent(TimeEvent event, int instrument, boolean drum) {
			this.event = event;
			this.instrument = instrument;
			this.drum = drum;
		}
		
		public TimeEvent getEvent() {
			return event;
		}
		public void setEvent(TimeEvent event) {
			this.event = event;
		}
		public int getInstrument() {
			return instrument;
		}
		public void setInstrument(int instrument) {
			this.instrument = instrument;
		}
		public boolean isDrum() {
			return drum;
		}
		public void setDrum(boolean drum) {
			this.drum = drum;
		}

		public Object clone() {
			MultiEvent multiEvent = null;
			try {
				multiEvent = (MultiEvent) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			multiEvent.event = (TimeEvent) this.event.clone();
			return multiEvent;
		}		
	}

	/**
	 * Holds notes and events in separate lists, each in time order as filled by the merges above.
	 */
	class MultiTrack {
		Vector notes = new Vector();
		Vector events = new Vector();
		
		public void add(TimeNote note, int instrument, boolean drum, int priority) {
			notes.add(new MultiNote(note,instrument,drum,priority));
		}
		
		public void add(TimeEvent event, int instrument, boolean drum) {
			events.add(new MultiEvent(event, instrument, drum));				
		}

		public void add(MultiNote multiNote) {
			notes.add(multiNote);
		}

		public void add(MultiEvent multiEvent) {
			events.add(multiEvent);
		}
		
		public int size() {
			return notes.size();
		}
		
		public MultiNote getNote(int i) {
			return (MultiNote) notes.get(i);
		}
		
		public Vector getEvents() {
			return events;
		}
		public void setEvents(Vector events) {
			this.events = events;
		}
		
		/**
		 * Notes pass through the dispatcher as clones, while the events list is shared by
		 * reference with the new track.
		 */
		public MultiTrack reducePolyphony(int maxPolyphony) {
			MultiTrack multiTrack = new MultiTrack();
			int size = notes.size();
			NoteDispatcher dispatcher = new NoteDispatcher(multiTrack.notes,maxPolyphony);
			
			for (int i=0;i<size;i++) { // process all notes
				dispatcher.put((MultiNote) getNote(i).clone());
			}
			dispatcher.flush();			
			multiTrack.setEvents(this.getEvents()); // leave all the same
			return multiTrack;
		}
	
	 class NoteDispatcher {
		 List output;
		 int maxPolyphony;
		 List stored = new ArrayList();
			
		 public NoteDispatcher(List output, int maxPolyphony) {
			 this.output = output;
			 this.maxPolyphony = maxPolyphony;
		 }
		 
		 /**
		  * First releases notes that have ended by this start time, then cuts one stored note if
		  * the limit is still reached. With the priorities used here (all 0), at most maxPolyphony
		  * notes stay stored.
		  */
		 public void put(MultiNote note) {
			 int time = note.getNote().getTime();
			 update(time); // flush all outdated notes
			 if (getPolyphony() >= maxPolyphony)
				 interrupt(time);
			 stored.add(note);
		 }
		 
		 public int getPolyphony() {
			 return stored.size(); // how many simultaneous notes we have stored
		 }
		 
		 private void update(int time) {
			Iterator it = stored.iterator();
			while (it.hasNext()) {
				MultiNote multiNote = (MultiNote) it.next();
				TimeNote note = multiNote.getNote();
				// A note ending exactly when the new one starts is released, so back-to-back notes
				// do not count as overlapping.
				if (note.getTime() + note.getDuration() <= time) { // send to output
					place(multiNote);
					it.remove();
				}
			}
		 }		 
		 		 
		 private void interrupt(int time) {
			 int minPriority = 0;
			 int minPriorityTime = Integer.MAX_VALUE;
			 MultiNote n = null;
			 for (Iterator it = stored.iterator();it.hasNext();) {
				 MultiNote storedNote = (MultiNote) it.next();
				 TimeNote note = storedNote.getNote();
				 int priority = storedNote.getPriority();
				 int t = note.getTime();
				 // With all priorities at 0 this picks the earliest-starting stored note. For
				 // example, with a limit of 2, stored notes at 0 and 10 and a new note at 20, the
				 // note at 0 is shortened to 20 and placed.
				 if (priority > minPriority || (priority == minPriority && t < minPriorityTime)) {
					 minPriority = priority;
					 minPriorityTime = t;
					 n = storedNote;
				 }
			 }
			 
			 if (n != null) {
				 // A note that started at the same time gets length 0 and is discarded rather than
				 // placed.
				 n.getNote().setDuration(time - minPriorityTime);				 
				 if ((time - minPriorityTime) > 0) 
					 place(n);		
				 stored.remove(n);
			 }
		 }		 
	
		 public void flush() {
			 for (Iterator it = stored.iterator();it.hasNext();) {
				 place((MultiNote) it.next());
				 it.remove();
			 }			
		 }
	
		 /**
		  * Release order differs from start order, because a long early note can leave after
		  * shorter later ones. The note is therefore inserted from the end to keep the output
		  * time-ordered, and equal start times go after existing ones.
		  */
		 public void place(MultiNote note) {
			int i = output.size() - 1;
			while (i >= 0 &&
				(((MultiNote) output.get(i)).getNote().getTime() > note.getNote().getTime()))
					i--;

			output.add(i + 1,note);
		 }		 
	  }   
	}	
	
	/**
	 * Indexed by General MIDI program number 0 to 127, eight entries per family row; each value is
	 * a group id that also indexes generalGroup.
	 */
	private static final int instrumentGroup[] = {
	  0,0,0,0,0,0,0,0, // piano
	  0,1,1,1,1,1,1,1, // chromatic percussion
	  2,2,2,2,2,2,2,2, // organ
	  3,3,3,3,3,3,3,3, // guitar 
	  4,4,4,4,4,4,4,4, // bass
	  5,5,5,5,5,5,5,13, // strings
	  6,6,6,6,6,6,6,13, // ensemble
	  7,7,7,7,7,7,7,7, // brass
	  8,8,8,8,8,8,8,8, // reed
	  9,9,9,9,9,9,9,9, // pipe
	  10,10,10,10,10,10,10,10, // synth lead
	  11,11,11,11,11,11,11,11, // synth pad
	  11,11,1,12,12,11,11,12, // synth effects
	  3,3,3,3,1,2,5,8, // ethnic
	  13,14,13,14,15,15,15,16, // percussive
	  17,18,19,20,21,22,23,24 // sound effects
	};
	  
	/**
	 * Maps each of the 25 group ids to a coarser family; for example, groups 0, 1 and 2 share
	 * family 0, and groups 3 and 4 share family 1.
	 */
	private static final int generalGroup[] = {
		0,0,0,1,1,2,2,3,3,3,4,5,6,7,8,9,10,11,12,13,14,15,17,18,19
	};
}
