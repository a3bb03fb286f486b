/*
 * Holds a wave's numeric id, the wave itself, a previous flag and a wave string that is filled in
 * after construction through the setter.
 */
package com.norvitra.rtcreator.sound.compact;

import com.norvitra.rtcreator.Wave;

public class CompactMediaFileSampleData
{
	private int waveID;
	private Wave wave;
	private boolean previousFlag;
	private String waveString;

	public CompactMediaFileSampleData(int waveID, Wave wave)
	{
		this.waveID = waveID;
		this.wave = wave;
	}

	/**
	 * The two-argument constructor leaves previousFlag false; both constructors leave waveString
	 * null until setWaveString is called.
	 */
	public CompactMediaFileSampleData(int waveID, Wave wave, boolean previousFlag)
	{
		this.waveID = waveID;
		this.wave = wave;
		this.previousFlag = previousFlag;
	}

	public int getWaveID()
	{
		return waveID;
	}

	public Wave getWave()
	{
		return wave;
	}

	public boolean isPreviousFlag()
	{
		return previousFlag;
	}

	public void setWaveString(String waveString)
	{
		this.waveString = waveString;
	}

	public String getWaveString()
	{
		return waveString;
	}

	public String toString()
	{
		return new StringBuffer().append("[CompactMediaFileSampleData - Wave ID: ").append(waveID).append(" Wave: ").append(wave).append(" Previous flag: ").append(previousFlag).append(" Wave string: ")
				.append(waveString).append("]").toString();
	}
}
