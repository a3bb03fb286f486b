/*
 * Step table of values over time, stored as Records in the order they are added. Each value holds
 * from its record's time until the next record. getValueByTime and getTempoCoefficient find the
 * value in force at one moment, and getRealTime sums value times elapsed time over an interval.
 */
package com.norvitra.rtcreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeTable{

	List records = new ArrayList();

	public class Record{
		int time;
		double value;
		public Record(int time, double value){
			this.time = time;
			this.value = value;
		}
		public int getTime(){return time;}
		public double getValue(){return value;}
	}

	public void addRecord(int time, double value){
		records.add(new Record(time, value));
	}

	public double getValueByTime(int time){
		double result = 0;
		for(Iterator i = records.iterator(); i.hasNext();){
			Record r = (Record) i.next();
			// Relies on ascending record times. The loop stops at the first later record, leaving
			// the last value at or before time, or 0 if there is none.
			if(r.time>time)
				break;
			else
				result = r.value;
		}
		return result;
	}

	public int getRealTime(int time, int duration){
		int indexFrom = 0;
		while(indexFrom<records.size() && ((Record)records.get(indexFrom)).time <= time) indexFrom++;
		indexFrom--;
		int indexTo = 0;
		while(indexTo<records.size() && ((Record)records.get(indexTo)).time <= time+duration) indexTo++;
		indexTo--;
		double result = 0;
		// Example with records (0, 1.0) and (100, 2.0), time 50 and duration 100: indexFrom is 0
		// and indexTo is 1. The loop adds 100, the first correction takes off 50, and the last
		// adds 2.0 times 50, so the result is 150.
		for(int i = indexFrom; i<indexTo; i++){
			result += ((Record)records.get(i)).value * (((Record)records.get(i+1)).time - ((Record)records.get(i)).time);
		}
		result -= ((Record)records.get(indexFrom)).value * (time - ((Record)records.get(indexFrom)).time);
		result += ((Record)records.get(indexTo)).value * (time+duration - ((Record)records.get(indexTo)).time);
		return (int)result;
	}

	public List getRecords()
	{
		return records;
	}

  public String toString(){
    StringBuffer result = new StringBuffer();
    for(int i = 0; i<records.size();i++){
      Record r = (Record) records.get(i);
      result.append("Time: "+r.getTime()+" Value: "+r.getValue()+"\n");
    }
    return result.toString();
  }

   public double getTempoCoefficient(int currentTime)
    {
	// value of the record whose time interval contains currentTime, otherwise of the last record
	if (records.size()==1) return ((Record)records.get(0)).getValue();
	// A time before the first record matches no pair, so it gets the last record's value.
	for(int k = 0; k<records.size()-1; k++){
	    Record r1 = (Record)records.get(k);
	    Record r2 = (Record)records.get(k+1);
	    if ((r1.getTime()<=currentTime)&&(currentTime<r2.getTime()))
		return r1.getValue();
	}
	return ((Record)records.get(records.size()-1)).getValue();
    }

}
