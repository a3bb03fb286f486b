/*
 * Stores sampled audio for a score as two linked lists: audio buffers in sampleData, and sample
 * headers that place a buffer in time by offset, gate time and a data id, which is an index into
 * sampleData. Headers can be exported as timed notes, cut to a time window or merged in from
 * another score. limitTime works on a deep clone: it appends a trimmed copy of each buffer still
 * in use, then optimize drops buffers that no header points to and renumbers the ids. Because ids
 * are list positions, any insertion or removal in sampleData must keep the header ids in step.
 */
package com.norvitra.rtcreator;

import com.norvitra.rtcreator.sound.compact.CompactMediaFileSampleData;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PCMScore implements Cloneable {
    
    List sampleHeaders = new ArrayList();
    List sampleData = new ArrayList();
    
    public int addSampleData(Wave wave) {
        sampleData.add(wave);
        // The returned position is the id a header must store to refer to this buffer.
        return sampleData.size() - 1;
    }
    
    public int addSampleData(CompactMediaFileSampleData sampleData) {
        this.sampleData.add(sampleData);
        return this.sampleData.size() - 1;
    }
    
    public void addSampleHeader(SampleHeader sampleHeader) {
        sampleHeaders.add(sampleHeader);
    }
    
    public List getSampleHeaders() {
        return sampleHeaders;
    }
    
    public List getSampleData() {
        return sampleData;
    }
    
    public void setSampleHeaders(List sampleHeaders) {
        this.sampleHeaders = sampleHeaders;
    }
    
    public void setSampleData(List sampleData) {
        this.sampleData = sampleData;
    }
    
    /**
     * Emptiness depends only on the buffers; headers are not checked.
     */
    public boolean isEmpty() {
		return sampleData.isEmpty();
	}
    
    public Vector exportAsNotes() {
    	Vector v = new Vector();
    	for (Iterator i = sampleHeaders.iterator(); i.hasNext();) {
    		SampleHeader sh = (SampleHeader)i.next();
    		// Each header becomes a TimeNote built from its offset, data id and gate time, with
    		// the fixed values 127 and 64.
    		TimeNote tn = new TimeNote(sh.getOffset(), sh.getDataId(),
    				sh.getGateTime(), 127, 64);
    		v.add(tn);
    	}
    	return v;
    }
    
    protected Object clone() {
    	PCMScore r = null;
        try
        {
        	r = (PCMScore)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
        	e.printStackTrace();
        }
        
        // Both lists are rebuilt with cloned elements, so trimming the copy leaves this score's
        // buffers and headers unchanged.
        r.sampleData = new ArrayList();
        for (int i = 0; i < sampleData.size(); i++) {
        	r.sampleData.add(((Wave)sampleData.get(i)).clone());
        }
        
        r.sampleHeaders = new ArrayList();
        for (int i = 0; i < sampleHeaders.size(); i++) {
        	r.sampleHeaders.add(((SampleHeader)sampleHeaders.get(i)).clone());
        }
        
        return r;
    }
    
    public PCMScore limitTime(long from, long to, int tempoInBpm,
    		int ppq) {
    	PCMScore r = (PCMScore)clone();
    	
    	// Offsets, gate times, from and to are all ticks. A header is dropped if it starts at or
    	// after to, or ends before from.
    	for (Iterator i = r.sampleHeaders.iterator(); i.hasNext();) {
    		SampleHeader sh = (SampleHeader)i.next();
    		if ((sh.getOffset() >= to) ||
    				((sh.getOffset() + sh.getGateTime()) < from)) {
    			i.remove();
    		} else {
    			// The buffer is read from this score by the header's original id, before that id
    			// is replaced.
    			Wave w = (Wave)sampleData.get(sh.getDataId());
    			int truncateFromInMs, truncateToInMs;
    			// For example, offset 100, gate 50, from 120 and to 200: the header starts before
    			// from and ends at 150 <= 200, so the buffer is cut from tick 20 to tick 50,
    			// converted to ms.
    			if ((sh.getOffset() < from) &&
    					((sh.getOffset() + sh.getGateTime()) <= to)) {
    				truncateFromInMs =
    					RingtoneUtils.getMicrosecondsFromTicks((int)from -
    						sh.getOffset(), ppq, tempoInBpm) / 1000;
    				truncateToInMs =
    					RingtoneUtils.getMicrosecondsFromTicks(
    						sh.getGateTime(), ppq, tempoInBpm) / 1000;
    			} else if ((sh.getOffset() < from) &&
    					((sh.getOffset() + sh.getGateTime()) > to)) {
    				truncateFromInMs =
    					RingtoneUtils.getMicrosecondsFromTicks((int)from -
    						sh.getOffset(), ppq, tempoInBpm) / 1000;
    				truncateToInMs =
    					RingtoneUtils.getMicrosecondsFromTicks((int)to -
    						sh.getOffset(), ppq, tempoInBpm) / 1000;
    			} else if ((sh.getOffset() + sh.getGateTime()) > to) {
    				truncateFromInMs =
    					RingtoneUtils.getMicrosecondsFromTicks(0, ppq,
    						tempoInBpm) / 1000;
    				truncateToInMs =
    					RingtoneUtils.getMicrosecondsFromTicks((int)to -
    						sh.getOffset(), ppq, tempoInBpm) / 1000;
    			} else {
    				truncateFromInMs =
    					RingtoneUtils.getMicrosecondsFromTicks(0, ppq,
    						tempoInBpm) / 1000;
    				truncateToInMs =
    					RingtoneUtils.getMicrosecondsFromTicks(
    						sh.getGateTime(), ppq, tempoInBpm) / 1000;
    			}
    			// The trimmed buffer is appended to the clone, so the old entry stays until
    			// optimize removes it.
    			sh.setDataId(r.addSampleData(w.limitTime(truncateFromInMs,
    				truncateToInMs)));
    			// The offset becomes relative to from and is clamped at zero for headers that
    			// began before the window.
    			sh.setOffset(Math.max(0, sh.getOffset()-(int)from));
    			// The gate time is derived again from the trimmed length in ms, so it can differ
    			// by rounding from the original tick span.
    			sh.setGateTime(
    				RingtoneUtils.getTicksFromMicroseconds((truncateToInMs-
    					truncateFromInMs)*1000, ppq, tempoInBpm));
    		}
    	}
    	
    	r.optimize();
    	
    	return r;
    }
    
    private void optimize() {
    	boolean[] stillUsed = new boolean[sampleData.size()];
    	Arrays.fill(stillUsed, false);
    	for (int m = 0; m < sampleData.size(); m++) {
    		for (int n = 0; n < sampleHeaders.size(); n++) {
    			if (((SampleHeader)sampleHeaders.get(n)).getDataId() == m) {
    				stillUsed[m] = true;
    				break;
    			}
    		}
    	}
    	// For example, in-use flags [false, true, true] give new ids 0 and 1 for entries 1 and 2.
    	int[] newIds = new int[sampleData.size()];
    	int count = 0;
    	for (int n = 0; n < newIds.length; n++) {
    		if (stillUsed[n]) {
    			newIds[n] = count++;
    		}
    	}
    	// Removing from the end keeps the indexes of entries not yet checked from shifting.
    	for (int n = stillUsed.length - 1; n >= 0; n--) {
    		if (!stillUsed[n]) {
    			sampleData.remove(n);
    		}
    	}
    	for (int n = 0; n < sampleHeaders.size(); n++) {
    		SampleHeader sh = (SampleHeader)sampleHeaders.get(n);
    		sh.setDataId(newIds[sh.getDataId()]);
    	}
    }
    
    public String toString() {
    	StringBuffer r = new StringBuffer();
    	
    	r.append("SAMPLE DATA\n");
    	for (int i = 0; i < sampleData.size(); i++) {
    		Wave w = (Wave)sampleData.get(i);
    		r.append(w.toString() + "\n");
    	}
    	
    	r.append("SAMPLE HEADERS\n");
    	for (int i = 0; i < sampleHeaders.size(); i++) {
    		SampleHeader sh = (SampleHeader)sampleHeaders.get(i);
    		r.append(sh.toString() + "\n");
    	}
    	
    	return r.toString();
    }

	/**
	 * Collects, in list order, every header that points to the given buffer.
	 */
	public Vector getSampleHeadersByWaveID(int id)
	{
		Vector r = new Vector();
		for (int i = 0; i < sampleHeaders.size(); i++)
		{
			SampleHeader sh = (SampleHeader)sampleHeaders.get(i);
			if (sh.getDataId() == id)
			{
				r.add(sh);
			}			
		}
		return r;
	}

	public void mergePCMScore(PCMScore that)
	{
		// Buffers from that score are appended after this score's buffers, so each of its ids
		// shifts by oldSize; with 3 buffers here, id 1 becomes 4.
		int oldSize = getSampleData().size();

		for (int i = 0; i < that.getSampleData().size(); i++)
		{
        	addSampleData(
        		(Wave)that.getSampleData().get(i));
		}

		for (int i = 0; i < that.getSampleHeaders().size(); i++)
		{
			// Header objects are moved, not copied, and their ids are changed in place in that
			// score as well.
			int dataId = ((SampleHeader)(that.getSampleHeaders().get(i))).
				getDataId();
			((SampleHeader)(that.getSampleHeaders().get(i))).
				setDataId(dataId + oldSize);
			getSampleHeaders().add(that.getSampleHeaders().get(i));
		}
		// The combined headers are sorted by SampleHeader's natural ordering.
		Collections.sort(getSampleHeaders());
	}
    
    
}
