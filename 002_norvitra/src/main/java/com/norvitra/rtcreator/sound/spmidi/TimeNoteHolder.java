package com.norvitra.rtcreator.sound.spmidi;

import com.norvitra.rtcreator.TimeNote;

import java.io.Serializable;

/**
 * A wrapper for Time note objects to provide comparability.
 * Time note objects can be equal to one another - indeed two notes
 * that start simultaneously coincide, while putting them into a list
 * requires them not to be equal and therefore they should be wrapped
 * as time note holders.
 * 
 */
class TimeNoteHolder implements Comparable, Serializable, Cloneable {
    
    /**
     * The id separates holders whose notes compare equal, so they can be told apart in ordered
     * collections.
     */
    TimeNote note;
    int id;
    
    
    public TimeNoteHolder(TimeNote note, int id) {
        this.note = note;
        this.id = id;
    }
    
    
    public TimeNote getNote() {
        return note;
    }
    
    
    /**
     * Orders by note first, then by id.
     */
    public int compareTo(Object obj) {
        if (obj instanceof TimeNoteHolder) {
            TimeNoteHolder holder = (TimeNoteHolder)obj;
            int comparison = note.compareTo(holder.getNote() );
            if (comparison != 0)
                return comparison;
            return id - holder.id;
        }
        // Comparing with any other type throws, as Comparable allows.
        throw new ClassCastException("TimeNoteHolder compared with the object of " +
                "another kind");
    }
    
    
    /**
     * Equal only when both note and id match, which agrees with compareTo when the notes' equals
     * and compareTo agree.
     */
    public boolean equals(Object o) { 
        if (o instanceof TimeNoteHolder) {
            TimeNoteHolder holder = (TimeNoteHolder)o;
            return (note.equals(holder.getNote() ) && id == holder.id);
        }
        return false; 
    } 
    
}
