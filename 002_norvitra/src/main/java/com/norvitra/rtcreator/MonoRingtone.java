/*
 * Holds a single-voice ringtone as an ordered Vector of Note objects, where TempoNote entries
 * carry pitch, length and volume and other Note kinds act as markers. Timing comes from walking
 * that vector: in getDuration, limitTime, fade and getInstantPolyphony only TempoNote entries add
 * length, taken from RingtoneConstants tables and converted to milliseconds with the bpm field.
 * Methods that really reshape notes, such as truncate, trim, fade and the marker inserters, work
 * on a clone, while the no-op transforms hand back this itself and setSongVolume, setLoopCount and
 * getNotesBelongsToScales change notes in place. Bar length from getRingtoneBar, built on
 * findBarEnd and getNoteDurationInQuarter, decides where insertVibration and insertLights place
 * marker notes. Byte and time limits and mixing go partly through conversion to PolyRingtone with
 * RingtoneUtils.
 */
package com.norvitra.rtcreator;

import com.norvitra.rtcreator.utils.NoteUtils;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * MonoRingtone
 */
public class MonoRingtone extends Ringtone
{
    /**
     * Ordered note list; elements are cast to Note everywhere. It is replaced wholesale through
     * setNotes by setLoopCount and, on clones, by makeVibrationOnly and the insert methods.
     */
    private Vector notes = new Vector();
    private int instrument = 0;
    /**
     * Tempo in beats per minute, used in every millisecond/beat conversion below; a zero value
     * makes getTempoInMpqn throw ArithmeticException.
     */
    private int bpm = 63;
    private int scale = 4;
    private int duration = 2;

    /**
     * ppqn, smpte and tpframe start at -1 and, in this class, are only stored and returned through
     * their accessors.
     */
    private int ppqn = -1;

    private int smpte = -1;
    private int tpframe = -1;

    public MonoRingtone()
    { }

    public Vector getNotes()
    {
        return notes;
    }

    public void setNotes(Vector nowy)
    {
        // Stores the given vector reference itself, so later changes made through the caller's
        // reference show up in this ringtone.
        notes = nowy;
    }

    public int getInstrument()
    {
        return instrument;
    }

    public void setInstrument(int nowy)
    {
        instrument = nowy;
    }

    public int getBpm()
    {
        return bpm;
    }

    public void setBpm(int nowy)
    {
        bpm = nowy;
    }

    public int getScale()
    {
        return scale;
    }

    public void setScale(int nowy)
    {
        scale = nowy;
    }

    public void setPpqn(int nowy)
    {
        ppqn = nowy;
    }

    public int getPpqn()
    {
        return ppqn;
    }

    public int getSmpte()
    {
        return this.smpte;
    }

    public void setSmpte(int nowy)
    {
        this.smpte = nowy;
    }

    public int getTpframe()
    {
        return this.tpframe;
    }

    public void setTpframe(int nowy)
    {
        this.tpframe = nowy;
    }

    public String toString()
    {
        // Produces text such as Title='Tune' , BPM=63 Notes=[...], with the note list printed
        // through Vector.toString.
        String str = new StringBuffer()
            .append("Title='")
            .append(this.getSongName())
            .append("' , BPM=")
            .append(this.getBpm())
            .append(" Notes=[")
            .append(this.getNotes())
            .append("]")
            .toString()
        ;

        return str;
    }

    public void print()
    {
        System.out.println(this);
    }

    public Object clone()
    {
        // Deep-copies the note list: the vector is cloned and then each element is replaced by its
        // own Note.clone(), so edits to the copy's notes leave this ringtone untouched. Remaining
        // fields come from super.clone.
        MonoRingtone x = (MonoRingtone)super.clone();
        x.notes = (Vector)notes.clone();

        for (int i = 0; i < x.notes.size(); i++)
        {
            x.notes.setElementAt(((Note)x.notes.elementAt(i)).clone(), i);
        }

        return x;
    }

    public Ringtone truncate(int nns)
    {
        // Keeps a prefix of a clone that ends at the nns-th TempoNote with a non-zero note value;
        // every scanned element, markers and silent notes included, counts toward the kept length
        // ns. Example: [T(C), marker, T(0), T(D)] with nns=1 stops after the first element and
        // keeps one entry; nns=0 keeps none.
        MonoRingtone mr = (MonoRingtone)this.clone();
        Note note;
        Enumeration nces = mr.getNotes().elements();
        int ccnns = 0;
        int ns = 0;

        while (nces.hasMoreElements() && ccnns < nns)
        {
            note = (Note)nces.nextElement();

            if ((note instanceof TempoNote) && (note.getNote() != 0))
            {
                ccnns++;
            }

            ns++;
        }

        // setSize(ns) cuts the vector right after the scanned prefix, dropping any markers that
        // followed the last counted note; ns never exceeds the size, so nothing is padded.
        mr.getNotes().setSize(ns);

        return mr;
    }

    public Ringtone limit(int ts)
    {
        // Delegates to the PolyRingtone implementation by converting there and back with
        // RingtoneUtils.
        PolyRingtone pr = RingtoneUtils.getPolyRingtone(this);
        pr = (PolyRingtone)pr.limit(ts);

        return RingtoneUtils.getMonoRingtone(pr);
    }

    public boolean equals(Object nc)
    {
        // Equality looks only at the note lists, element by element with Note.equals; bpm,
        // instrument, scale and song name are not compared, and any non-MonoRingtone argument
        // gives false.
        boolean rc = false;

        if (nc instanceof MonoRingtone)
        {
            MonoRingtone ur = (MonoRingtone)nc;

            if (this.notes.size() != ur.getNotes().size())
            {
                return false;
            }

            for (int i = 0; i < this.notes.size(); i++)
            {
                Note na = (Note)this.notes.elementAt(i);
                Note nb = (Note)ur.getNotes().elementAt(i);

                if (!na.equals(nb))
                {
                    return false;
                }
            }

            rc = true;
        }

        return rc;
    }

    public boolean almostEquals(Ringtone nc)
    {
        // Same walk as equals, but each pair is compared with Note.almostEquals.
        boolean rc = false;

        if (nc instanceof MonoRingtone)
        {
            MonoRingtone ur = (MonoRingtone)nc;

            if (this.notes.size() != ur.getNotes().size())
            {
                return false;
            }

            for (int i = 0; i < this.notes.size(); i++)
            {
                Note na = (Note)this.notes.elementAt(i);
                Note nb = (Note)ur.getNotes().elementAt(i);

                if (!na.almostEquals(nb))
                {
                    return false;
                }
            }

            rc = true;
        }

        return rc;
    }

    public int getSongVolume()
    {
        // Integer average of TempoNote volumes; markers are skipped and an empty or marker-only
        // list yields 0. Example: volumes 50, 61 and 70 give 181/3 = 60.
        int calculatedSongVolume = 0;
        int notesCount = 0;
        Note note;

        Enumeration nces = getNotes().elements();

        // Sum up note volume values
        while (nces.hasMoreElements())
        {
            note = (Note)nces.nextElement();

            if (note instanceof TempoNote)
            {
                calculatedSongVolume = calculatedSongVolume + note.getVolume();
                notesCount++;
            }
        }

        // Calculate song volume as average of note volumes.
        if (notesCount > 0)
        {
            calculatedSongVolume = calculatedSongVolume/notesCount;
        }

        return calculatedSongVolume;
    }

    /**
     * Shifts each TempoNote volume by the difference between the requested and current average,
     * keeping relative loudness, and clamps to 0..127. Example: average 60 and new value 80 move a
     * note at 110 to 130, which is clamped to 127, so the resulting average can fall short of the
     * request.
     */
    public void setSongVolume(int newSongVolume)
    {
        // The old average must be read before any note changes, because getSongVolume recomputes
        // it from the notes.
        int oldSongVolume = this.getSongVolume();
        // The superclass receives the value converted by NoteUtils.getVelocityFromVolume, while
        // the notes below are shifted by the unconverted volume.
        super.setSongVolume(NoteUtils.getVelocityFromVolume(newSongVolume));
        Note note;

        Enumeration nces = getNotes().elements();

        // Shift every note volume by the song volume change
        while (nces.hasMoreElements())
        {
            note = (Note)nces.nextElement();

            if (note instanceof TempoNote)
            {
                int newNoteVolume = note.getVolume() - oldSongVolume + newSongVolume;
                if (newNoteVolume > 127)
                    newNoteVolume = 127; // No bigger than MAX_VOLUME;
                else if (newNoteVolume < 0)
                    newNoteVolume = 0; // No smaller than 0!
                note.setVolume(newNoteVolume);
            }
        }
    }

    /**
     * Binary search for the largest count of sounding notes whose truncate() result encodes, in
     * format renc, to at most hmbts bytes. hbts is the lower bound already known to fit and ns the
     * upper bound, starting at size-1; an exact byte match stops early. Example with 11 notes: the
     * first probe is (0+10+1)/2 = 5; if it fits hbts becomes 5, otherwise ns becomes 4.
     */
    public Ringtone limitBinary(int hmbts, String renc)
    {
        MonoRingtone mr = null;
        int hbts = 0; // binary_min
        int lbts = 0; // binary
        int ns = this.getNotes().size() - 1; // binary_max
        int nns;
        Ringtone wr;

        while (hbts < ns)
        {
            // Rounding the midpoint up makes each step narrow the range; with (hbts+ns)/2 a range
            // of 3..4 would probe 3, fit, and set hbts to 3 again forever.
            nns = (hbts + ns + 1)/2;

            wr = this.truncate(nns);

            lbts = wr.getRingtoneBytes(renc).length;

            if (lbts <= hmbts)
            {
                if (lbts == hmbts)
                {
                    break;
                }

                hbts = nns;
            }
            else
            {
                ns = nns - 1;
            }
        }

        // After a normal exit hbts equals ns, so this yields hbts; after the exact-match break the
        // bounds are unchanged, so it recomputes the same matching count. With no notes ns starts
        // at -1, the loop is skipped and this gives 0, an empty truncation.
        nns = (hbts + ns + 1)/2;

        return this.truncate(nns);
    }

    public Ringtone truncateTracks(int hmts)
    {
        // A single track cannot be reduced, so a plain clone is returned.
        return (MonoRingtone)clone();
    }

    public int getChannelsCount()
    {
        return 1;
    }

    public Ringtone truncateChannels(int vindex, int cindex)
    {
        // Returns this itself rather than a copy, like the other no-op transforms below, so
        // changing the returned object changes this ringtone.
        return this;
    }

    public int getPolyphonyLevel()
    {
        return 1;
    }

    public Ringtone truncatePolyphonyLevel(int hmpls)
    {
        return (Ringtone)clone();
    }

    public Ringtone truncateParts(int hmps)
    {
        return (Ringtone)clone();
    }

    /**
     * Cuts out the notes between stime and etime milliseconds. Both bounds become whole beats
     * through ms*bpm/60000 with integer division: at 63 bpm, 10000 ms gives 10 and 20000 ms gives
     * 21. A note is kept when it starts at or after the start beat, and the walk stops at the
     * first note ending past the end beat; markers have zero length and are kept when they fall
     * inside.
     */
    public Ringtone limitTime(int stime, int etime)
    {
        MonoRingtone rc = (MonoRingtone)this.clone();

        rc.getNotes().clear();

        int sbts = stime * this.getBpm()/60000;
        int ebts = etime * this.getBpm()/60000;

        double cbts = 0;
        double nbts = 0;

        // Iterates this ringtone's own list, so the kept entries are the same Note objects as in
        // this ringtone, not the clone's copies.
        for (Note note: (Vector<Note>)this.notes)
        {
            if (note instanceof TempoNote)
            {
                // The duration code indexes MIDI_DURATIONS directly, so a code outside the table
                // throws ArrayIndexOutOfBoundsException.
                nbts = cbts + (RingtoneConstants.MIDI_DURATIONS[note.getDuration()]/500.0);
            }
            else
            {
                nbts = cbts;
            }

            if (!(nbts <= ebts))
            {
                break;
            }

            if (cbts >= sbts)
            {
                rc.getNotes().add(note);
            }

            cbts = nbts;
        }

        return rc;
    }

    /**
     * Removes silent TempoNotes (note value 0) from both ends of a clone; the first marker or
     * sounding note on each side stops the removal, so silent notes behind a marker stay.
     */
    public Ringtone trim()
    {
        MonoRingtone rc = (MonoRingtone)clone();
        ListIterator notes;
        Note n;

        notes = rc.getNotes().listIterator();

        while (notes.hasNext())
        {
            n = (Note)notes.next();

            if (!(n instanceof TempoNote) || (n.getNote() != 0))
            {
                break;
            }

            notes.remove();
        }

        // A list iterator placed at the end walks backwards over the trailing silent notes;
        // remove() drops the element last returned by previous().
        notes = rc.getNotes().listIterator(rc.getNotes().size());

        while (notes.hasPrevious())
        {
            n = (Note)notes.previous();

            if (!(n instanceof TempoNote) || (n.getNote() != 0))
            {
                break;
            }

            notes.remove();
        }

        return rc;
    }

    /**
     * Finds the largest repeat count nis such that the notes are nis copies of one block of
     * size/nis notes, trying counts from the full size down to 2. Example: A,B,A,B,A,B fails for
     * 6, skips 5 and 4 as non-divisors, and returns 3 for the block A,B. Without repetition the
     * loop ends at 1; an empty list returns 0 because the loop never runs.
     */
    public int getLoopCount()
    {
        int msq;
        Note lnc;
        
        int rc;
        int nns = getNotes().size();
        int cnns = nns;

        int nis;
        for (nis = cnns; nis > 1; nis--)
        {
            if ((cnns % nis) == 0)
            {
                cnns = cnns/nis;

                int i;
                for (i = 0; i < cnns; i++)
                {
                    lnc = (Note)getNotes().elementAt(i);

                    for (msq = 1; msq < nis; msq++)
                    {
                        // Compares the note at offset i in block msq with the one in the first
                        // block; a mismatch leaves msq below nis and rejects this count.
                        if (!getNotes().elementAt(msq*cnns + i).equals(lnc))
                        {
                            break;
                        }
                    }

                    if (msq < nis)
                    {
                        break;
                    }
                }

                if (i >= cnns)
                {
                    return nis;
                }

                // cnns is restored to the full size before the next count is tried, because it was
                // overwritten with the block length.
                cnns = nns;
            }
        }

        return nis;
    }

    /**
     * Clamps the requested count to 1..16, takes the first size/currentLoops notes as the block
     * and rebuilds the list as nlc copies of it. Example: six notes with loop count 3 give a block
     * of 2, and nlc=2 yields 4 notes. The repeats share the same Note objects, so a later in-place
     * edit of one note shows in every repeat.
     */
    public void setLoopCount(int nlc)
    {
        if (nlc < 1)
        {
            nlc = 1;
        }

        if (nlc > 16)
        {
            nlc = 16;
        }

        // Math.max keeps the divisor at least 1 for an empty list, where getLoopCount returns 0.
        int clc = Math.max(getLoopCount(), 1);
        int cnns = getNotes().size()/clc;

        Note n;
        Iterator notes;
        int i;
        Vector nnotes = new Vector();

        for (i = 0; i < nlc; i++)
        {
            notes = getNotes().iterator();

            for (int j = 0; notes.hasNext() && j < cnns; j++)
            {
                n = (Note)notes.next();

                nnotes.add(n);
            }
        }

        setNotes(nnotes);
    }

    public int getTrueNotesCount()
    {
        // Counts TempoNote entries, silent ones included; markers are not counted.
        int msq = 0;

        for (Note note: (Vector<Note>)getNotes())
        {
            if (note instanceof TempoNote)
            {
                msq++;
            }
        }

        return msq;
    }

    public Sample[] getPCMSamples()
    {
        return new Sample[0];
    }

    public Sample[] getUniquePCMSamples()
    {
        return new Sample[0];
    }

    public int getTracksCount()
    {
        return 1;
    }
    
    public int getDuration()
    {
        // Sums each TempoNote's beat length, MIDI_DURATIONS times SPECIALS_MULTIPLIERS divided by
        // 500, and turns beats into milliseconds with 60000/bpm. Example: 21 beats at 63 bpm give
        // 21*60000/63 = 20000 ms.
        Note note;

        double nbts = 0;

        for (Iterator noi = notes.iterator(); noi.hasNext(); )
        {
            note = (Note)noi.next();

            if (note instanceof TempoNote)
            {
                nbts += (RingtoneConstants.MIDI_DURATIONS[note.getDuration()]*RingtoneConstants.SPECIALS_MULTIPLIERS[note.getSpecials()])/500.0;
            }
        }

        return (int)((nbts * 60000)/this.getBpm());
    }

    public int getDuration(boolean lstnoise)
    {
        // Passing true returns 0 instead of the computed length.
        if (lstnoise)
        {
            return 0;
        }

        return getDuration();
    }

    public int getTrackNotesCount(int trackID)
    {
        // Only track 0 exists; its count includes markers.
        if (trackID == 0)
        {
            return getNotes().size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Treats ticks as milliseconds, converts them to a whole beat index (ms*bpm/60000, truncated)
     * and walks the TempoNotes to find the one whose span [start, start+length) contains it.
     * Returns 1 for a sounding note and 0 for a silent note or a time past the end. Example: 1000
     * ms at 63 bpm gives beat 1.
     */
    public int getInstantPolyphony(int ticks)
    {
        int msec = ticks;

        int btime = msec * this.getBpm();
        btime = btime / 60000;

        double tnts = 0;
        double lnts = 0;

        Note n;
        for (Iterator notes = this.notes.iterator(); notes.hasNext() ; )
        {
            n = (Note) notes.next();

            if (n instanceof TempoNote)
            {
                lnts = (double)RingtoneConstants.MIDI_DURATIONS[n.getDuration()]/500.0;

                if ((tnts <= btime) && (btime < tnts + lnts))
                {
                    if (n.getNote() == 0)
                    {
                        return 0;
                    }

                    return 1;
                }

                tnts += lnts;
            }
        }

        return 0;
    }

    public Ringtone changeBitsPerSample(int bits)
    {
        return this;
    }

    public Ringtone changeChannels(int channels, String alg)
    {
        return this;
    }

    public Ringtone resample(int sampling)
    {
        return this;
    }

    public int[][] getMIPTable()
    {
        // Only one note can be played at a time
        return new int[][] {{0, 1}};
    }

    public void setMIPTable(int[][] table)
    {
        
    }

    /**
     * Lowers volumes of a clone over the final time milliseconds: each TempoNote whose end time
     * lies inside that window gets volume*(duration-end)/time. Example: with duration 20000 and
     * time 5000, a note ending at 18000 keeps 2000/5000 of its volume and the note ending at 20000
     * drops to 0.
     */
    public Ringtone fade(int time /* ms */)
    {
        MonoRingtone mr = (MonoRingtone)this.clone(); // clone
        // The local duration shadows the field of the same name and holds this ringtone's length
        // in ms; the clone has equal notes, so end times line up with it.
        int duration = getDuration();
        double nbts = 0;
        Note n;

        for (Iterator notes = mr.getNotes().iterator(); notes.hasNext(); )
        {
            n = (Note)notes.next();

            if (n instanceof TempoNote)
            {
                nbts += (RingtoneConstants.MIDI_DURATIONS[n.getDuration()]*RingtoneConstants.SPECIALS_MULTIPLIERS[n.getSpecials()])/500.0;
                // End time of the current note in ms, built exactly as in getDuration, so the last
                // note ends at the total duration.
                int ntime = (int) ((nbts * 60000)/this.getBpm());

                if (ntime > duration - time)
                {
                    n.setVolume((n.getVolume()*(duration - ntime))/time);
                }
            }
        }

        return mr;
    }

    public Ringtone filterNoise()
    {
        return this;
    }

    /**
     * Builds a clone in which every TempoNote becomes a silent note of the same length, so only
     * timing remains. Outside a marked region each one is wrapped in NOTE_VIBE_ON and
     * NOTE_VIBE_OFF SpecialNotes; notes with value 101 are copied and stop that wrapping, notes
     * with value 100 are copied and resume it, and all other markers are dropped.
     */
    public Ringtone makeVibrationOnly()
    {
        MonoRingtone rc = (MonoRingtone)this.clone();
        boolean ivm = false;
        Vector mrnc = new Vector();

        Note n;

        for (Iterator notes = this.notes.iterator(); notes.hasNext() ; )
        {
            n = (Note) notes.next();

            if (n instanceof TempoNote)
            {
                if (!ivm)
                {
                    mrnc.add(new SpecialNote(RingtoneConstants.NOTE_VIBE_ON)); // vibration on
                }

                TempoNote tnc = (TempoNote)n.clone();
                tnc.setNote(0);

                mrnc.add(tnc);

                if (!ivm)
                {
                    mrnc.add(new SpecialNote(RingtoneConstants.NOTE_VIBE_OFF)); // vibration off
                }
            }
            else if (n.getNote() == 101)
            {
                mrnc.add(n.clone());

                ivm = true;
            }
            else if (n.getNote() == 100)
            {
                mrnc.add(n.clone());

                ivm = false;
            }
        }

        rc.setNotes(mrnc);

        return rc;
    }

    /**
     * With on=false returns this unchanged. Otherwise it starts from a clone with deleteVibration
     * applied and, counting in quarters, wraps the first note and each note that completes a bar
     * (length from getRingtoneBar) in a NOTE_VIBE_ON marker copying that note's attributes,
     * followed by a clone of the first on marker set to note value 100.
     */
    public Ringtone insertVibration(boolean on)
    {
        if (on)
        {
            MonoRingtone rc = (MonoRingtone)((MonoRingtone)this.clone()).deleteVibration();
            Vector notes = rc.getNotes();
            if (notes.size() == 0)
                return rc;

            Vector nnotes = new Vector();

            Note firstnote = (Note)notes.get(0);
            SpecialNote vmodenote = new SpecialNote(RingtoneConstants.NOTE_VIBE_ON);
            vmodenote.setScale(firstnote.getScale());
            vmodenote.setSpecials(firstnote.getSpecials());
            vmodenote.setStyle(firstnote.getStyle());
            vmodenote.setTempo(firstnote.getTempo());
            vmodenote.setVolume(firstnote.getVolume());
            vmodenote.setDuration(firstnote.getDuration());
            SpecialNote vmodeoffnote;

            nnotes.add(vmodenote);
            nnotes.add(firstnote);
            vmodeoffnote = (SpecialNote) vmodenote.clone();
            vmodeoffnote.setNote(100);
            nnotes.add(vmodeoffnote);

            double nbts = getNoteDurationInQuarter(firstnote.getDuration(), firstnote.getSpecials());
            double mbts = rc.getRingtoneBar();
            Note tnc;

            // Example: a bar of 0.5 quarters becomes 1 before the comparisons below.
            if (mbts < 1)
            { // Offsetting (if ringtone bar is shorter than a quarter note)
                mbts = mbts * 2;
            }

            for (int i = 1; i < notes.size(); i++)
            {
                tnc = (Note)notes.get(i);
                nbts = nbts + getNoteDurationInQuarter(tnc.getDuration(), tnc.getSpecials());

                // The counter already includes the current note, which completes the bar and gets
                // the markers; resetting to 0 makes the next bar count from the following note.
                // Example with bar 4 and quarter notes: the first note counts 1 and the fourth
                // reaches 4 and is wrapped.
                if (nbts >= mbts)
                {
                    SpecialNote barvmodenote = new SpecialNote(RingtoneConstants.NOTE_VIBE_ON);
                    barvmodenote.setScale(tnc.getScale());
                    barvmodenote.setSpecials(tnc.getSpecials());
                    barvmodenote.setStyle(tnc.getStyle());
                    barvmodenote.setTempo(tnc.getTempo());
                    barvmodenote.setVolume(tnc.getVolume());
                    barvmodenote.setDuration(tnc.getDuration());

                    nnotes.add(barvmodenote);
                    nnotes.add(tnc);

                    vmodeoffnote = (SpecialNote) vmodenote.clone();
                    vmodeoffnote.setNote(100);

                    nnotes.add(vmodeoffnote);

                    nbts = 0L;
                }
                else
                {
                    nnotes.add(tnc);
                }
            }

            rc.setNotes(nnotes);

            return rc;
        }
        else
        {
            return this;
        }
    }

    /**
     * Works like insertVibration with two marker kinds: a NOTE_LED pair around the first note and
     * around each note completing a bar, and a NOTE_BACK pair around the note right after each of
     * these. It starts from a clone with deleteLights applied; on=false returns this.
     */
    public Ringtone insertLights(boolean on)
    {
        if (on)
        {
            MonoRingtone rc = (MonoRingtone)((MonoRingtone)this.clone()).deleteLights();
            Vector notes = rc.getNotes();
            if (notes.size() == 0)
                return rc;
            Vector newnotes = new Vector();
            SpecialNote onNote;
            SpecialNote offNote;
            Note firstnote = (Note)notes.get(0);
            onNote = new SpecialNote(RingtoneConstants.NOTE_LED_ON);
            offNote = new SpecialNote(RingtoneConstants.NOTE_LED_OFF);

            // first note
            newnotes.add(onNote);
            newnotes.add(firstnote);
            newnotes.add(offNote);

            // second note
            if (notes.size() >= 2)
            {
                firstnote = (Note)notes.get(1);
                onNote = new SpecialNote(RingtoneConstants.NOTE_BACK_ON);
                offNote = new SpecialNote(RingtoneConstants.NOTE_BACK_OFF);
                
                newnotes.add(onNote);
                newnotes.add(firstnote);
                newnotes.add(offNote);
            }

            // With two or more notes firstnote now holds the second note, so the bar count starts
            // from its length alone; with a single note the loop below does not run.
            double nbts = getNoteDurationInQuarter(firstnote.getDuration(), firstnote.getSpecials());
            double mbts = rc.getRingtoneBar();

            int i = 2;
            Note tnc;
            // Starts at index 2 because the first two notes were already emitted above.
            for (i = 2; i < notes.size(); i++)
            {
                tnc = (Note)notes.get(i);
                nbts = nbts + getNoteDurationInQuarter(tnc.getDuration(), tnc.getSpecials());

                if (nbts >= mbts)
                {
                    onNote = new SpecialNote(RingtoneConstants.NOTE_LED_ON);
                    offNote = new SpecialNote(RingtoneConstants.NOTE_LED_OFF);

                    newnotes.add(onNote);
                    newnotes.add(tnc);
                    newnotes.add(offNote);
                    nbts = 0L;

                    // add second marker pair around the next note
                    if (i+1 < notes.size())
                    {
                        i++;
                        tnc = (Note)notes.get(i);
                        // The BACK-wrapped note opens the next bar, so its length seeds the
                        // counter, and the for-loop's own i++ then moves past it.
                        nbts = getNoteDurationInQuarter(tnc.getDuration(), tnc.getSpecials());
                        onNote = new SpecialNote(RingtoneConstants.NOTE_BACK_ON);
                        offNote = new SpecialNote(RingtoneConstants.NOTE_BACK_OFF);

                        newnotes.add(onNote);
                        newnotes.add(tnc);
                        newnotes.add(offNote);
                    }
                }
                else
                {
                    newnotes.add(tnc);
                }
            }

            rc.setNotes(newnotes);

            return rc;
        }
        else
        {
            return this;
        }
    }

    /**
     * Converts a duration code 0..5 (whole down to thirty-second) to quarter notes times the
     * factor from getNoteSpecialsAsDecimal, rounded to three decimals. Example: code 3 with
     * specials 1 gives 0.5*1.5 = 0.75, and code 2 with specials 3 gives 0.667. Other codes give 0,
     * so such notes add nothing to bar sums.
     */
    private double getNoteDurationInQuarter(int duration, int type)
    {
        if (duration == 0) // Whole
        {
            return Math.round(4*getNoteSpecialsAsDecimal(type)*1000)/1000.0;
        }
        else if (duration == 1) // Half
        {
            return Math.round(2*getNoteSpecialsAsDecimal(type)*1000)/1000.0;
        }
        else if (duration == 2) // Quarter
        {
            return Math.round(1*getNoteSpecialsAsDecimal(type)*1000)/1000.0;
        }
        else if (duration == 3) // Eight
        {
            return Math.round(0.5f*getNoteSpecialsAsDecimal(type)*1000)/1000.0;
        }
        else if (duration == 4) // Sixteenth
        {
            return Math.round(0.25f*getNoteSpecialsAsDecimal(type)*1000)/1000.0;
        }
        else if (duration == 5) // Thirty Second
        {
            return Math.round(0.125f*getNoteSpecialsAsDecimal(type)*1000)/1000.0;
        }
        else
            return 0;
    }

    /**
     * Factor for specials codes 0..3 is 1, 1.5, 1.75 and 0.666666667; any other code gives 0,
     * which zeroes the note's quarter length.
     */
    private float getNoteSpecialsAsDecimal(int type)
    {
        if (type == 0)
        {
            return 1;
        }
        else if (type == 1)
        {
            return 1.5f;
        }
        if (type == 2)
        {
            return 1.75f;
        }
        if (type == 3)
        {
            return 0.666666667f;
        }
        else
            return 0;
    }

    // Smallest bar length (in quarters, stepping by the shortest note) that splits
    // all notes into whole bars; 4 if there is none.
    double getRingtoneBar()
    {
        // Candidate bar lengths step by a thirty-second note, 0.125 quarters, from 0.125 up to
        // just below 8.
        double minBar = getNoteDurationInQuarter(5, 0);
        float durationCounter = 0f;
        double minRitm = 4;
        Note currentNote;
        // Sum of durations of all notes
        for(int a = 0; a < notes.size(); a++)
        {
            currentNote = (Note) notes.get(a);
            durationCounter = durationCounter + (float) getNoteDurationInQuarter(currentNote.getDuration(), currentNote.getSpecials());
        }
        // For each candidate b, bars are cut one after another with findBarEnd from the first
        // note, and b wins only if the cuts land exactly on the last note. Example: four quarter
        // notes fail for 0.125 to 0.875 because the first note overshoots, and b=1 returns 1.0.
        // With no notes the inner loop never runs and 4 is returned.
        for(double b = minBar; b < 8; b = b+minBar)
        {
            for(int c = 0; c < notes.size();)
            {
                // findBarEnd is checking if one Bar ritm is real
                int tempValue = findBarEnd(c, Math.round(b*1000)/1000.0);
                // -1 means this candidate cannot split the notes into whole bars, so the next b is
                // tried.
                if(tempValue != -1)
                {
                    c = tempValue+1;
                    // checking if last note was for that bar. If it is we found right ritm and bar!
                    if(c == notes.size() && tempValue == notes.size()-1)
                    {
                        return Math.round(b*1000)/1000.0;
                    }
                }
                else
                {
                    break;
                }
            }
        }
        return minRitm;
    }

    /**
     * Adds quarter lengths from startValue until the sum reaches barValue; returns the index of
     * the note that makes it exactly equal, -1 on overshoot, and -1 when the notes run out first.
     * The comparison is exact on doubles, so three 0.667 values sum to about 2.001 and do not
     * close a bar of 2.
     */
    private int findBarEnd(int startValue, double barValue)
    {
        Note x;
        int returnValue = -1;
        double barDurationSum = 0;
        for(int y = startValue; y < notes.size(); y++)
        {
            x = (Note) notes.get(y);
            double noteDuration = getNoteDurationInQuarter(x.getDuration(), x.getSpecials());
            barDurationSum = barDurationSum + noteDuration;
            if(barDurationSum >= barValue)
            {
                if(barDurationSum == barValue)
                {
                    returnValue = y;
                }
                else if(barDurationSum > barValue)
                {
                    returnValue = -1;
                }
                break;
            }
            else continue;
        }
        return returnValue;
    }

    /**
     * True when every note value is between 100 and 105; an empty list also gives true because
     * nothing fails the check.
     */
    public boolean hasOnlySpecialNotes()
    {
        Vector notes = this.getNotes();
        Note currentNote;

        for (int i=0; i<notes.size(); i++)
	{
            currentNote = (Note)notes.get(i);
            if(currentNote.getNote() != 101 && 
                    currentNote.getNote() != 100 && 
                    currentNote.getNote() != 105 &&
                    currentNote.getNote() != 104 &&
                    currentNote.getNote() != 103 &&
                    currentNote.getNote() != 102)
            {
                return false;
            }
	}

        return true;
    }

    // checking if all notes are belongs to specific diapason
    public Vector getNotesBelongsToScales(Vector notes)
    {
        // using SCALES (4,5,6,7) instead of DIAPASON (C0, Cis1...)
        final byte[] N_SCALES = {4, 5, 6, 7};

        // Indexed by scale, so a note scale outside 0..10 throws ArrayIndexOutOfBoundsException.
        int [] pcounter = new int[11]; // Scales counters 0-10
        Vector scales = new Vector(); // what are scales in this melody
        // return vector
        Vector rc = new Vector();
        
        // An empty input is returned as is, which also keeps scales.get(0) below from failing.
        if (notes.size() == 0)
	{
            return notes;
	}

        // calculationg how frequent each scale in melody
        for (int i = 0; i < notes.size(); i++)
        {
            int scale = ((Note)notes.get(i)).getScale();
            pcounter[scale]++;
        }


	// Walking the counters in order leaves scales sorted ascending with each present scale once,
	// so get(0) is the lowest and the last entry the highest.
	for (byte i = 0; i < pcounter.length; i++)
        {
            if (pcounter[i] > 0)
            {
                scales.add(new Byte(i));
            }
        }

        //  Melody in Range 4-7
        if (((Byte)scales.get(0)).byteValue() >= N_SCALES[0] && ((Byte)scales.get(scales.size() - 1)).byteValue() <= N_SCALES[N_SCALES.length - 1])
	{
            return notes;
	}
        
        // Melody in Range 0-3
        if (((Byte)scales.get(0)).byteValue() >= 0 && ((Byte)scales.get(scales.size() - 1)).byteValue() <= 3)
        {
            // Shifts every scale up by 4, so 0..3 becomes 4..7. The input's Note objects are
            // changed in place and also collected into rc.
            for (int i = 0; i < notes.size(); i++)
            {
                Note n = (Note)notes.get(i);
                n.setScale(n.getScale() + 4);
                rc.add(n);
            }

            return rc;
        }
        else
        {  // Not easy way

            // Using at most 4 ranges in one song.
            if (scales.size() <= 4)
            {
                // upperOffset is how far the highest scale lies above 7 and lowerOffset how far
                // the lowest lies below 4; when only one is positive, the whole song is shifted if
                // the other end stays in range. Example: scales 2 and 5 give lower 2 and upper -2,
                // and 5+2 = 7 fits, so offset is 2. Scales 4 and 9 give upper 2, but 4-2 < 4, so
                // offset stays 0 and the notes come back unchanged.
                int offset = 0;
                byte upperOffset = (byte)(((Byte)scales.get(scales.size() - 1)).byteValue() - N_SCALES[N_SCALES.length - 1]);
                byte lowerOffset = (byte)(N_SCALES[0] - ((Byte)scales.get(0)).byteValue());

                if (upperOffset > 0 && lowerOffset <= 0)
                {
                     if (((Byte)scales.get(0)).byteValue() - upperOffset >= N_SCALES[0])
                     {
                         offset = -upperOffset;
                     }
                }

                if (upperOffset <= 0 && lowerOffset > 0)
		{
                     if (((Byte)scales.get(scales.size() - 1)).byteValue() + lowerOffset <= N_SCALES[N_SCALES.length - 1])
                     {
                         offset = lowerOffset;
                     }
		}

                // Out of range on both sides: each distinct scale is mapped by its rank to 4, 5, 6
                // or 7, so scales 3 and 8 become 4 and 5; fewer than four distinct scales use only
                // the lower targets.
                if (upperOffset > 0 && lowerOffset > 0)
                {
                    for (int i = 0; i < notes.size(); i++)
                    {
                        Note n = (Note)notes.get(i);
                        int nscale = n.getScale();
                        int index = 0;

                        for (int j = 0; j < scales.size(); j++)
                        {
                            if (nscale == ((Byte)scales.get(j)).byteValue())
                            {
                                index = j;
                                break;
                            }
                        }

                        n.setScale(N_SCALES[index]);
                        rc.add(n);
                    }

                    return rc;
                }

                for (int i = 0; i < notes.size(); i++)
                {
                    Note n = (Note)notes.get(i);
                    n.setScale(n.getScale() + offset);
                    rc.add(n);
                }

                return rc;
            }
            else
            { // More than 4 ranges
                // With five or more distinct scales each note is clamped into 4..7 on its own, so
                // 3 becomes 4 and 9 becomes 7 while scales inside the range keep their values.
                for (int i = 0; i < notes.size(); i++)
                {
                    Note n = (Note)notes.get(i);
                    int nscale = n.getScale();

                    if (nscale < N_SCALES[0])
                    {
                        n.setScale(N_SCALES[0]);
                    }

                    if (nscale > N_SCALES[N_SCALES.length - 1])
                    {
                        n.setScale(N_SCALES[N_SCALES.length - 1]);
                    }

                    rc.add(n);
                }

                return rc;
            }
        }
    }

    public Ringtone reducePolyphony(int polyphony, int channels_count, int notes_count)
    {
        return this;
    }

    protected int getTempoInBpm()
    {
            return this.getBpm();
    }

    protected int getTempoInMpqn()
    {
        // Microseconds per quarter note: at 63 bpm, 60000000/63 = 952380 with integer division.
        return 60000000/this.getBpm();
    }

    protected void setTempoInBpm(int bpm)
    {
            this.setBpm(bpm);
    }

    protected void setTempoInMpqn(int mpqn)
    {
        // Inverse conversion: 952380 gives back 63, while a zero argument throws
        // ArithmeticException.
        this.setBpm(60000000/mpqn);
    }

    public int getType()
    {
        return 0;
    }

    public Ringtone truncateTracks(int count, int[] tracks, int channels_per_track)
    {
        return this;
    }

    public Ringtone filterPercussionInstruments(int instruments)
    {
        return this;
    }

    public Ringtone limitFrequency(int min, int max)
    {
        return this;
    }
    
    public Ringtone append(Ringtone that)
    {
        // Throws on every call; appending is not supported for this ringtone type.
        throw new UnsupportedOperationException("Sorry, can't append to non-PCM ringtone yet");
    }

    public void substituteInstruments(Map instrumentmap) throws IncorrectInstrumentException
    {
        
    }

    /**
     * Combines two ringtones by converting this one to a PolyRingtone and adding the other's
     * content, retimed with changeTempo to this score's tempo and ppqn. The argument is cloned
     * first, so its own score is not altered. An empty source of a handled type, or any other
     * ringtone type, returns this unchanged.
     */
    public Ringtone mix(Ringtone that)
    {
        that = (Ringtone)that.clone();
        
        if (that instanceof MonoRingtone)
        {
            if(((MonoRingtone)that).getNotes().size() == 0) {
                return this;
            }
            PolyRingtone result = RingtoneUtils.getPolyRingtone(this);
            PolyRingtone psr = RingtoneUtils.getPolyRingtone((MonoRingtone)that); // source ringtone
            
            psr.changeTempo(result.getScore().getTempo(), result.getScore().getPpqn());
            // The mono source's single part is set to channel 1 before it is appended to the
            // result score.
            psr.getScore().getPart(0).setChannel(1);
            result.getScore().append(psr.getScore().getPart(0));
            
            return result;
        } else if(that instanceof PolyRingtone) {
            boolean hasscore = ((PolyRingtone)that).getScore().hasNotes();
            boolean haspcm = !((PolyRingtone)that).getPcmScore().isEmpty();
            if(!hasscore && !haspcm) {
                return this;
            }

            PolyRingtone result = RingtoneUtils.getPolyRingtone(this);
            
            int i;
            
            ((PolyRingtone)that).changeTempo(result.getScore().getTempo(), result.getScore().getPpqn());

            // Events on channel 0 of the source are moved to a free channel found in the source
            // score, and only then are all its parts appended.
            if (hasscore) {
                ((PolyRingtone)that).getScore().replaceEventsChannelValue(0, ((PolyRingtone)that).getScore().findFreeChannel());

                for(i = 0; i < ((PolyRingtone)that).getScore().getParts().size(); i++) {
                    result.getScore().append(((PolyRingtone)that).getScore().getPart(i));
                }

            }

            if (haspcm) {
                result.setPcmScore(((PolyRingtone)that).getPcmScore());
            }
            return result;
        } else if(that instanceof PCMRingtone) {
            if(((PCMRingtone)that).getWave().getLength() == 0) {
                return this;
            }
            PolyRingtone result = RingtoneUtils.getPolyRingtone(this);
            PolyRingtone psr = RingtoneUtils.getPolyRingtone((PCMRingtone)that); // source ringtone
            
            psr.changeTempo(result.getScore().getTempo(), result.getScore().getPpqn());
            
            result.setPcmScore(psr.getPcmScore());
            
            return result;
        }
        return this;
    }

    public int getSamplingRate()
    {
        // Sampling rate, bits per sample and bitrate all return -1 here, as no PCM data is held.
        return -1;
    }

    public int getBitsPerSample()
    {
        return -1;
    }

    public double getBitrate()
    {
        return -1;
    }
}
