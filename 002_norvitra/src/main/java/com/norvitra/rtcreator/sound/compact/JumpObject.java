/*
 * Package-private mutable holder for a jump's id, loop count, start and end time, and a flag
 * marking whether it is being processed. The no-argument constructor leaves every number at zero
 * and the flag false until the setters are called.
 */
package com.norvitra.rtcreator.sound.compact;

class JumpObject
{
	private byte id;
	private byte loopCount;
	private int startTime;
	private int endTime;
	private boolean isProcessing;

	public JumpObject()
	{

	}

	public JumpObject(byte id, byte loopCount, int startTime, int endTime)
	{
		this.id = id;
		this.loopCount = loopCount;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public int getEndTime()
	{
		return endTime;
	}

	public void setEndTime(int endTime)
	{
		this.endTime = endTime;
	}

	public byte getId()
	{
		return id;
	}

	public void setId(byte id)
	{
		this.id = id;
	}

	public byte getLoopCount()
	{
		return loopCount;
	}

	public void setLoopCount(byte loopCount)
	{
		this.loopCount = loopCount;
	}

	public int getStartTime()
	{
		return startTime;
	}

	public void setStartTime(int startTime)
	{
		this.startTime = startTime;
	}

	public boolean isProcessing()
	{
		return isProcessing;
	}

	public void setProcessing(boolean isProcessing)
	{
		this.isProcessing = isProcessing;
	}
}
