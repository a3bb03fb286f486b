package com.norvitra.rtcreator;

import java.io.Serializable;

public class Sample implements Serializable, Cloneable{
	
	// Header part of the sample
	private SampleHeader header;
	private Wave data;
	
	// This mask multiplies all time parameters in header (offset, gateTime) 
	// before including in the Score output
	private double multiplier;
	
	//////////////////////////////////
	
	public Sample(SampleHeader header, Wave data, double multiplier){
		// Header and wave are kept by reference; only clone() makes independent copies of them.
		this.header = header;
		this.data = data;
		// Offset and gate time are read as multiplier times the header value, truncated toward
		// zero: offset 125 with multiplier 0.5 gives 62.
		this.multiplier = multiplier;
	}
	
	//////////////////////////////////
	
	// Get offset of the time
	public int getOffset(){ return (int)(multiplier*header.getOffset()); }
	
	// Sampling Rate in Hz
	public int getSamplingRate(){ return data.getSamplingRate(); }
	
	// Signed format is used as default
	public boolean isSigned(){ return true; }
	
	// Bits per sample 
	public int getBitsPerSample(){ return data.getBitsPerSample(); }
	
	// Number of channels
	public int getChannels(){ return data.getChannelCount(); }
	
	// get gate time
	public int getGateTime(){ return (int)(multiplier*header.getGateTime()); }
	
	// Mid value of the sample
	public int getMidValue(){ return 0; }
	
	// Get array of samples in selected channel
	public int[] getChannelSamples(int channelNumber){ return data.getChannel(channelNumber).getSamples(); }
	
	////////////////////////// 
	
	// Get end of the sample offset
	public int getEndOffset(){ return getOffset()+getGateTime(); }
	
	////////////////////////// 
	
	// Get Wave object
	public Wave getData(){ return data; }
	
	//////////////////////////
	
	public String toString(){
		// Format of the sample 
		String format = "format=";
		if(isSigned()) format += "SIGNED";
		else format += "UNSIGNED";
		// samplingRate
		String frequency = "frequency="+getSamplingRate();
		// bits per sample 
		String basebit = "basebit="+getBitsPerSample();
		// offset
		String offset = "offset="+getOffset();
		// gateTime
		String duration = "duration="+getGateTime();
		// channels
		String channel = "channel="+(getChannels()==0?"mono":"poly");
		// samples
		String samples = "";
		// Each channel is written as its values joined by commas and closed by ';', e.g.
		// "samples[0]=1,-2,3;".
		for(int channelNumber=0; channelNumber<getChannels(); channelNumber++){
			samples += "samples["+channelNumber+"]=";
			for(int i=0; i<getChannelSamples(channelNumber).length; i++){
				samples += getChannelSamples(channelNumber)[i];
				if(i<getChannelSamples(channelNumber).length-1)
					samples += ",";
			}
			samples += ";";
		}
		
		return new StringBuffer(format)
				.append(";").append(frequency)
				.append(";").append(basebit)
				.append(";").append(offset)
				.append(";").append(duration)
				.append(";").append(channel)
				.append(";").append(samples)
				.toString();
	}
	
	////////////////////////
	
	protected Object clone(){
		// Header and wave are cloned as well, so editing the copy's timing or samples leaves this
		// sample unchanged.
		Sample sc = null;
		try{
			sc = (Sample)super.clone();
			sc.header = (SampleHeader)header.clone();
			sc.data = (Wave)data.clone();
		}catch(CloneNotSupportedException e){
			// On failure the message is only printed, and whatever was built so far is returned,
			// possibly null.
			System.err.println("The sample can't be cloned");
		}
		
		return sc;
	}
}
