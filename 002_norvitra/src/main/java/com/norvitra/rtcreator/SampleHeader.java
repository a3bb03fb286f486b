package com.norvitra.rtcreator;

/**
 * The natural order uses offset alone, so headers with the same offset but different gate time or
 * data id compare as 0.
 */
public class SampleHeader implements Cloneable, Comparable{
	
	// Relative time, when to start playing selected sample
	private int offset;
	
	// Time, during which the sample should be played
	private int gateTime;
	
	// Identification number of the sample body
	private int dataId;
	
	//////////////////////////////////
	
	public SampleHeader(int offset, int gateTime, int dataId){
		this.offset = offset;
		this.gateTime = gateTime;
		this.dataId = dataId;
	}
	
	//////////////////////////////////
	
	public int getOffset(){ return offset; }
	public void setOffset(int offset){ this.offset = offset; }
	
	public int getGateTime(){ return gateTime; }
	public void setGateTime(int gateTime){ this.gateTime = gateTime; }
	
	public int getDataId(){ return dataId; }
	public void setDataId(int dataId){ this.dataId = dataId; }
	
	////////////////////////////////
	
	protected Object clone(){
		SampleHeader sh = null;
		try{
			// All fields are ints, so the shallow copy from Object.clone is already independent.
			sh = (SampleHeader)super.clone();
		}catch(CloneNotSupportedException ex){
			ex.printStackTrace();
		}
		
		return sh;
	}
	
	//////////////////////////////////
	
	public String toString(){
		return new StringBuffer()
				.append("[Sample Header -")
				.append("  Data ID: ").append(getDataId())
				.append(" Offset: ").append(getOffset())
				.append(" Gate Time: ").append(getGateTime())
				.toString();
	}
	
	//////////////////////////////////
	
	public int compareTo(Object object){
		// Any object that is not a SampleHeader throws ClassCastException. Offsets 10 and 20 give
		// -1, and 20 and 10 give 1.
		SampleHeader sample = (SampleHeader)object;
		
		// Orders sample headers by offset
		// Return codes: 0 - equal; -1 - less; 1 - more
		return (getOffset()<sample.getOffset()?-1:(getOffset()==sample.getOffset()?0:1));
	}
}
