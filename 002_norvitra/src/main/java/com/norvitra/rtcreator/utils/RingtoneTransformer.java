/*
 * Contract for turning one ringtone into another, transformed ringtone.
 */
package com.norvitra.rtcreator.utils;

import com.norvitra.rtcreator.Ringtone;

public interface RingtoneTransformer {
	public abstract Ringtone transform(Ringtone ring);
}
