/*
 * Filters one sample per call using a ring buffer of past inputs: lo_acc and hi_acc are running
 * sums of the last 44 and 14 inputs, and the result is lo_acc/45 minus hi_acc/15 in integer
 * division.
 */
package com.norvitra.rtcreator.sound.resampling;

public class FreqFilter {
	private static int BUFF_SIZE = 1024;
	
	private int LO_FRQ = 44;
	private int HI_FRQ = 14;

	private long[] e_buff= new long[BUFF_SIZE];
	private int e_head;

	private long lo_acc, hi_acc; 
	
	public long filter(long xval)
	{
		if (--e_head < 0) e_head = BUFF_SIZE - 1;
		e_buff[e_head] = xval;

		int tp;
		tp = e_head + LO_FRQ;
		if (tp >= BUFF_SIZE) tp -= BUFF_SIZE;
		lo_acc -= e_buff[tp];
		lo_acc += xval;

		tp = e_head + HI_FRQ;
		if (tp >= BUFF_SIZE) tp -= BUFF_SIZE;
		hi_acc -= e_buff[tp];
		hi_acc += xval;

		long sample = (lo_acc / (LO_FRQ+1) - hi_acc / (HI_FRQ+1));

		return sample;
	}
}
