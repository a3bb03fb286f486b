/*
 * Part holds a list of timed notes, a list of timed events, parallel controller number and value
 * lists, and a title, channel and instrument. Other code fills it through the append and
 * addController methods. The remaining methods derive new note or event lists: merging two parts
 * by time, splitting into non-overlapping voices, splitting drum notes by key, cutting a time
 * window, shifting times, and remapping instruments through a map. Both merge methods assume each
 * input list is already in ascending time order.
 */
package com.norvitra.rtcreator;

import com.norvitra.rtcreator.events.GenericEvent;
import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.Event;
import com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Part implements Cloneable, Serializable {
    private Vector notes = new Vector();
    private Vector events = new Vector();
    private String title = "";
    /**
     * Channel and instrument start at -1 until set.
     */
    private int channel = -1;
    private int instrument = -1;

    /**
     * controllerNumbers and controllerValues are parallel: entry i of each forms one controller
     * pair, so they must always grow together.
     */
    private Vector controllerNumbers = new Vector();
    private Vector controllerValues = new Vector();

    public Part() {}
    public Part(String title) { this.title = title; }

    public void setNotes(Vector notes) { this.notes = notes; }
    public Vector getNotes() { return notes; }

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }

    public void setChannel(int channel) { this.channel = channel; }
    public int getChannel() { return channel; }

    public void setInstrument(int instrument) { this.instrument = instrument; }
    public int getInstrument() { return instrument; }

    public void append(TimeNote note) { notes.addElement(note); }
    public TimeNote getNote(int i) { return (TimeNote)notes.elementAt(i); }

    public Vector getControllerNumbers() { return controllerNumbers; }
    public Vector getControllerValues() { return controllerValues; }

    /**
     * Both values are boxed and added together to keep the two lists the same length; the getters
     * narrow the boxed values back to short.
     */
    public void addController(short number, short value) {
	controllerNumbers.addElement(new Integer(number));
	controllerValues.addElement(new Integer(value));
    }
    public int getControllerCount() { return controllerNumbers.size(); }
    public short getControllerNumber(int i) {
	return ((Integer)controllerNumbers.elementAt(i)).shortValue();
    }
    public short getControllerValue(int i) {
	return ((Integer)controllerValues.elementAt(i)).shortValue();
    }

    public String toString() {
	return "[Part title='" + title + "' channel=" + channel +
	    " instrument=" + instrument + "' notes=" + notes + "]";
    }
    public void print() {
	System.out.println(this);
    }

    public void setEvents(Vector events) { this.events = events; }
    public Vector getEvents() { return events; }

    public void append(TimeEvent te) { events.addElement(te); }
    public void append (int time, Event e) {
	events.addElement(new TimeEvent(time,e));
    }
    public void append (int time, GenericEvent e) {
	events.addElement(new TimeEvent(time,e));
    }

    public TimeEvent getEvent(int i) { return (TimeEvent)events.elementAt(i); }

    /**
     * Makes a deep copy of the notes and events by cloning each element, so changing a note in the
     * copy leaves this part untouched. The controller vectors are copied shallowly, which is
     * enough because Integer values are immutable.
     */
    public Object clone() {
	Part c = null;
	try {
	    c = (Part)super.clone();
	} catch (CloneNotSupportedException cne) {
	    System.err.println("Part can't be cloned");
	}
	c.title = new String(title);
	c.notes = (Vector)notes.clone();
	for (int i = 0; i < c.notes.size(); i++)
	    c.notes.setElementAt(((TimeNote)c.notes.elementAt(i)).clone(), i);
	c.events = (Vector)events.clone();
	for (int i = 0; i < c.events.size(); i++)
	    c.events.setElementAt(((TimeEvent)c.events.elementAt(i)).clone(), i);
	c.controllerNumbers = (Vector)controllerNumbers.clone();
	c.controllerValues = (Vector)controllerValues.clone();
	return c;
    }

    /**
     * Both merges read the current lists before either setter replaces them. The resulting lists
     * hold the same note and event objects as the two parts rather than copies.
     */
    public void mergeWith(Part p) {
	Vector mergedNotes = mergeNotesWith(p);
	Vector mergedEvents = mergeEventsWith(p);
	setNotes(mergedNotes);
	setEvents(mergedEvents);
    }

    /**
     * A two-way merge that keeps one pending note from each side (n1, n2). Each pass refills
     * whichever is empty, emits the earlier one, and clears it. The loop runs until both
     * enumerations and both pending slots are empty.
     */
    private Vector mergeNotesWith(Part p) {
	Vector result = new Vector();

	Enumeration e1 = getNotes().elements();
	Enumeration e2 = p.getNotes().elements();
	TimeNote n1 = null;
	TimeNote n2 = null;
	while (e1.hasMoreElements() || e2.hasMoreElements() || n1 != null
	    || n2 != null) {
	    if (n1 == null && e1.hasMoreElements())
		n1 = (TimeNote)e1.nextElement();
	    if (n2 == null && e2.hasMoreElements())
		n2 = (TimeNote)e2.nextElement();
	    if (n1 == null) {
		result.add(n2);
		n2 = null;
	    } else if (n2 == null) {
		result.add(n1);
		n1 = null;
	    } else if (n1.getTime() > n2.getTime()) {
		result.add(n2);
		n2 = null;
	    } else {
		result.add(n1);
		n1 = null;
	    }
	}

	return result;
    }

    /**
     * Index-based merge of the two event lists. It runs exactly size1 + size2 steps, and each step
     * takes one event, so every event is output once.
     */
    private Vector mergeEventsWith(Part p) {
	Vector result = new Vector();

	Vector ev1 = getEvents();
	Vector ev2 = p.getEvents();
	int size1 = ev1.size();
	int size2 = ev2.size();
	int i1 = 0;
	int i2 = 0;
	int length = size1 + size2;
	for (int i = 0; i < length; i++) {
	    TimeEvent te = null;
	    if (i1 < size1) {
		TimeEvent x1 = (TimeEvent)ev1.get(i1);
		if (i2 < size2) {
		    TimeEvent x2 = (TimeEvent)ev2.get(i2);
		    // The <= keeps this part's event first on ties, matching the note merge.
		    if (x1.getTime() <= x2.getTime()) {
			te = x1;
			i1++;
		    } else {
			te = x2;
			i2++;
		    }
		} else {
		    te = x1;
		    i1++;
		}
	    } else {
		te = (TimeEvent)ev2.get(i2);
		i2++;
	    }
	    result.add(te);
	}

	return result;
    }

    /**
     * Greedy voice split: each note goes to the first existing part whose last note has ended by
     * the note's start time (time + duration), otherwise to a new part. For example, notes at 0
     * (duration 10) and 5 overlap and land in two parts, while a note at 10 can rejoin the first.
     */
    public Vector getMonoParts() {
	Vector result = new Vector();

	Enumeration e1 = getNotes().elements();
	while (e1.hasMoreElements()) {
	    boolean added = false;
	    TimeNote note = (TimeNote)e1.nextElement();
	    Enumeration e2 = result.elements();
	    while (e2.hasMoreElements()) {
		Part p = (Part)e2.nextElement();
		TimeNote lastNote = (TimeNote)p.getNotes().lastElement();
		if (note.getTime() >= lastNote.getTime() + lastNote.getDuration()) {
		    p.getNotes().add(note);
		    added = true;
		    break;
		}
	    }

	    if (!added) {
		Part p = new Part();
		p.setChannel(getChannel());
		p.setInstrument(getInstrument());
		p.setTitle(getTitle());
		p.append(note);
		result.add(p);
	    }
	}

	// Every event, including program changes, is appended to every voice as the same TimeEvent
	// object, not a copy.
	Enumeration e2 = events.elements();
	while (e2.hasMoreElements()) {
	    TimeEvent te = (TimeEvent)e2.nextElement();
	    Enumeration e3 = result.elements();
	    while (e3.hasMoreElements()) {
		Part p = (Part)e3.nextElement();
		p.append(te);
	    }
	}

	return result;
    }

    /**
     * Only TimeNote entries with note numbers 24 to 84 count, each stored once as an Integer.
     */
    public Set getPitchSet() {
	Set result = new HashSet();
	Enumeration en = notes.elements();
	while (en.hasMoreElements()) {
	    Note note = (Note)en.nextElement();
	    if (!(note instanceof TimeNote))
		continue;
	    int n = note.getNote();
	    if (n > 23 && n < 85)
		result.add(new Integer(note.getNote()));
	}
	return result;
    }

    /**
     * Builds one part per index 0 to 127 on channel 9. Each TimeNote is cloned and placed in the
     * part indexed by its original note number. Only notes 24 to 84 are renumbered, through tab[n
     * - 24]. For example, note 36 becomes tab[12] but is still filed under part 36.
     */
    public Collection getDrumParts(byte[] tab, boolean setInstruments) {
	Part[] result  = new Part[128];
	for (int i = 0; i < result.length; i++) {
	    result[i] = new Part();
	    result[i].setChannel(9);
	    result[i].setInstrument(i);
	}
	if (setInstruments) {
	    result[49].setInstrument(44);
	    result[57].setInstrument(46);
	}
	Enumeration en = notes.elements();
	while (en.hasMoreElements()) {
	    Note note = (Note)en.nextElement();
	    if (!(note instanceof TimeNote))
		continue;
	    TimeNote tn = (TimeNote)note.clone();
	    int n = tn.getNote();
	    if (n > 23 && n < 85)
		tn.setNote(tab[n - 24]);
	    result[n].append(tn);
	}
	Collection collResult = new LinkedList();
	// Only parts 24 to 84 that received notes are returned, in ascending index order.
	for (int i = 24; i < 85; i++) {
	    Part p = result[i];
	    if (!p.getNotes().isEmpty())
		collResult.add(p);
	}
	return collResult;
    }

    // return a new part which contains [from, to) time range of this part
    public Part limit(int from, int to) {
	// The result has no events or controllers, and it holds the same note objects as this part,
	// not clones.
	Part result = new Part(getTitle());
	result.setInstrument(getInstrument());
	result.setChannel(getChannel());
	Enumeration en = notes.elements();
	while (en.hasMoreElements()) {
	    TimeNote tn = (TimeNote)(en.nextElement());
	    if (tn.getTime() >= from  && tn.getTime() < to) {
		result.append(tn);
	    }
	}
	return result;
    }

    // shift time of all notes and events to the right by amount of cs
    public void shiftTime(int cs) {
	// Times that would go below zero are clamped to 0. For example, time 5 with cs = -10 becomes
	// 0, while cs = 3 makes it 8.
	Enumeration en = notes.elements();
	while (en.hasMoreElements()) {
	    TimeNote tn = (TimeNote)(en.nextElement());
	    if (tn.getTime() + cs < 0)
		tn.setTime(0);
	    else
		tn.setTime(tn.getTime() + cs);
	}
	en = events.elements();
	while (en.hasMoreElements()) {
	    TimeEvent te = (TimeEvent)(en.nextElement());
	    if (te.getTime() + cs < 0)
		te.setTime(0);
	    else
		te.setTime(te.getTime() + cs);
	}
    }

    /**
     * Non-drum parts remap the part's instrument and the program of every ProgramChangeEvent.
     * Channel 9 instead remaps each note number, looked up through Instrument.getInstrument with
     * the note and 128.
     */
    public void substituteInstrument(Map map) {
	if (channel != 9) {
	    setInstrument(substitute(Instrument.getInstrument(getInstrument()),
		map));
	    Enumeration en = events.elements();
	    while (en.hasMoreElements()) {
		TimeEvent te = (TimeEvent)(en.nextElement());
		if (te.getEvent() instanceof ProgramChangeEvent) {
		    ProgramChangeEvent pe = (ProgramChangeEvent)te.getEvent();
		    pe.setProgram((short)substitute(
			Instrument.getInstrument(pe.getProgram()), map));
		}
	    }
	} else {
	    Enumeration en = notes.elements();
	    while (en.hasMoreElements()) {
		TimeNote tn = (TimeNote)(en.nextElement());
		tn.setNote(substitute(Instrument.getInstrument(tn.getNote(),
		    128), map));
	    }
	}
    }

    /**
     * An instrument missing from the map keeps its own number.
     */
    private int substitute(Instrument inst, Map map) {
	Instrument result = (Instrument)map.get(inst);
	if (result == null)
	    return inst.getNumber();
	return result.getNumber();
    }
}
