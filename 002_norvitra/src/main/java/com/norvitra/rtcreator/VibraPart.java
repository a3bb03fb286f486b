/*
 * SpecialPart with a title, a channel and an instrument number. Channel and instrument stay -1
 * until they are set.
 */
package com.norvitra.rtcreator;

import java.io.Serializable;

public class VibraPart extends SpecialPart implements Cloneable, Serializable
{
  private String title="";
  private int channel=-1;
  private int instrument = -1;

  public VibraPart(){}

  public VibraPart( String title )
  {
    this.title = title;
  }

  public void setTitle( String title )
  {
    this.title = title;
  }

  public String getTitle()
  {
  	return title;
  }

	public void setChannel( int channel )
	{
		this.channel = channel;
	}

	public int getChannel()
	{
		return channel;
	}

	public void setInstrument( int instrument )
  {
    this.instrument = instrument;
  }

  public int getInstrument(){ return instrument; }

  public String toString()
  {
      return "[VibraPart title='"+title+
             "' channel="+channel+
             " instrument="+instrument+
             "' notes="+getNotes()+
             "]";
  }

  public void print(){ System.out.println( this ); }

  public Object clone()
  {
    // SpecialPart.clone already gives the copy its own notes Vector and cloned notes. Only the
    // title is copied here, while channel and instrument come over through the field copy.
    VibraPart res = (VibraPart)super.clone();

    res.title = new String( title );

    return res;
  }
}
