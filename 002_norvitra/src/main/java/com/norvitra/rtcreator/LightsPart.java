package com.norvitra.rtcreator;

import java.io.Serializable;

/**
 * Part of a polyphonic ringtone that switches the lights and the backlight on and off
 * (special notes 102..105 at their times)
 */
public class LightsPart extends SpecialPart implements Cloneable, Serializable
{
  public LightsPart(){}
}
