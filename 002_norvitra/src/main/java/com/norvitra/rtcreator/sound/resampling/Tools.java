/*
 * Rounding helpers for the resamplers; double2short adds random dither, rounds half away from zero
 * and clamps to plus or minus 32767.
 */
package com.norvitra.rtcreator.sound.resampling;

public class Tools {
	
	public static long double2short (double f) {
		f = f  + (Math.random() - 0.5);
		f += (f>0) ? 0.5 : -0.5;
		f = (f > 32767) ? 32767 : f;
		f = (f < -32767) ? -32767 : f;
		return (long) f;
	}

    public static final int ceil(double x) {return (int)Math.ceil( x);}
    public static final int floor(double x) {return (int)Math.floor( x);}
}
