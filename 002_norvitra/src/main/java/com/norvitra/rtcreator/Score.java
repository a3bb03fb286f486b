package com.norvitra.rtcreator;

import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.sound.spmidi.events.VoiceEvent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 *  Score of composition
 *
 *
*/
public class Score implements Cloneable, Serializable
{
  /**
   * Holds Part objects; append, getPart and every loop below cast each element to Part.
   */
  private Vector parts = new Vector();

  /**
   * Numeric fields start at -1 and keep that value until their setter is called.
   */
  private int ppqn = -1;
  private int smpte = -1;
  private int tpframe = -1;
  private int tempo = -1;

  private int numerator = -1;
  private int denominator =-1;

  private int cpmt = -1;
  private int npc = -1;

  private int sharpFlats = -1;
  private int key = -1;


  private short hour = -1;
  private short minute = -1;
  private short second = -1;
  private short frames = -1;
  private short fract = -1;

  /**
   * Null until setMips; the arrays are stored as given, not copied.
   */
  private short[] mipChannels = null;
  private short[] mips = null;

  public Score()
  {
  }

  //
  // SETTERS
  //

  public void setParts( Vector parts )
  {
    // The given Vector itself is kept, so later changes made by the caller show up in this score.
    this.parts = parts;
  }

  public void setPpqn( int ppqn )
  {
    this.ppqn = ppqn;
  }

  public void setTempo( int tempo )
  {
    this.tempo = tempo;
  }

  public int getSmpte(){ return smpte; }
  public void setSmpte( int smpte ){ this.smpte = smpte; }

  public int getTpframe(){ return tpframe; }
  public void setTpframe( int tpframe ){ this.tpframe = tpframe; }

  public void setNumerator( int numerator ){ this.numerator = numerator; }
  public int getNumerator(){ return numerator; }

  public void setDenominator( int denominator ){ this.denominator = denominator; }
  public int getDenominator(){ return denominator; }

  public int getCpmt(){ return cpmt; }
  public void setCpmt( int cpmt ){ this.cpmt = cpmt; }

  public int getNpc(){ return npc; }
  public void setNpc( int npc ){ this.npc = npc; }

  public void setSharpFlats( int sharpFlats )
  {
    this.sharpFlats = sharpFlats;
  }

  public int getSharpFlats(){ return sharpFlats; }

  public void setKey( int key )
  {
    this.key = key;
  }

  public int getKey(){ return key; }

  //
  // GETTERS
  //

  public Vector getParts(){ return parts; }
  public int getPpqn(){ return ppqn; }
  public int getTempo(){ return tempo; }

  //
  //
  //

  public void append( Part part ){ parts.addElement( part ); }
  /**
   * Vector.elementAt throws for an index outside 0 to getPartsCount()-1.
   */
  public Part getPart( int index ){ return (Part) parts.elementAt( index ); }
  public int getPartsCount(){ return parts.size(); }

  //
  //
  //

  public String toString()
  {
    return "[Score" +
            " ppqn=" + getPpqn() +
            " tempo=" + getTempo() +
            " parts=" + parts +
            "]";
  }

  public void print(){ System.out.println( this ); }

  //
  //
  //

  public void setSmpteOffset( short hour, short minute, short second, short frames, short fract )
  {
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    this.frames = frames;
    this.fract = fract;
  }

  public short getHour(){ return hour; }
  public short getMinute(){ return minute; }
  public short getSecond(){ return second; }
  public short getFrames(){ return frames; }
  public short getFract(){ return fract; }

  public void setMips( short[] mipChannels, short[] mips )
  {
    this.mipChannels = mipChannels;
    this.mips = mips;
  }

  public short[] getMipChannels() { return mipChannels; }
  public short[] getMips() { return mips; }

  //
  // Services
  //

  public Object clone()
  {
    Score res = null;
    try
    {
      res = (Score)super.clone();
    }
    catch( CloneNotSupportedException ex )
    {
      System.err.println("Score can't be cloned");
    }

    // The parts list and each Part are cloned, so the copy can be edited on its own. Other fields,
    // including the mip arrays, are shared.
    res.parts = (Vector)parts.clone();
    for( int i=0; i < res.parts.size(); i++ )
    {
	    try
      {
        res.parts.setElementAt( ((Part)res.parts.elementAt(i)).clone(), i );
      } catch(NullPointerException e)
      {
        // A null element is reported and left in place as null in the copy.
        System.out.println(i+" "+e.getMessage());
      }
	  }

    return res;
  }

  /**
   *  Returns the mono parts of all parts of this score, i.e. parts
   *  consisting of notes, which never sound simultaneousely.
   */
  public Vector getMonoParts(){
    // Flattens each part's own mono parts into one list, keeping part order.
    Vector v = new Vector();
    for( Enumeration e = parts.elements(); e.hasMoreElements(); ){
      Part p = (Part)e.nextElement();
      Vector moved = p.getMonoParts();
      v.addAll( moved );
    }
    return v;
  }


  //
  // Edit services
  //

  /**
   *  Absorbs the given part into the list of parts of this score
   *  making the channel and adjusting the notes properly
   */
  public void absorb( Part part )
  {
    // One flag per channel 0 to 15. Channel 9 is never handed out.
    boolean[] isChannelAvailable = new boolean[16];

	  Arrays.fill( isChannelAvailable, true );
	  isChannelAvailable[9] = false; // permanently occupied for percussion

	  for( Enumeration e = getParts().elements(); e.hasMoreElements(); )
	  {
      Part p = (Part)e.nextElement();
      // A part with the same instrument, or a second percussion part, is merged into the first
      // matching existing part and not added. The search stops there.
      if( p.getInstrument() == part.getInstrument() ||
		    (p.getChannel() == 9 && part.getChannel()==9) )
      {
		    p.mergeWith( part );
        return;
      }

		  // Each existing part's channel must lie in 0 to 15, or this index throws.
		  isChannelAvailable[ p.getChannel() ] = false;
	  }

    // Only a non-percussion part whose channel is already taken is moved, to the lowest free
    // channel. With parts on 0 and 1, a new part on 1 goes to 2. If no channel is free, the part
    // is not appended.
    if( part.getChannel() != 9 && ! isChannelAvailable[ part.getChannel() ] )
    {
		  // looking for the first available channel
      for( int i=0; i<isChannelAvailable.length; i++ )
      if( isChannelAvailable[i] )
      {
		    part.setChannel( i );
        append( part );
        break;
      }
	  }
    else{
	    append( part );
	  }
  }


  /**
   *  Gets the part assigned to the specific channel
   *  @param  channel [0..15]
   *
   *  @return Part or null
   */
  public Part getChannelPart( int channel )
  {
    // If several parts share the channel, the first one in list order is returned.
    for( Enumeration e = parts.elements(); e.hasMoreElements(); )
    {
      Part p = (Part)e.nextElement();
      if( p.getChannel() == channel ) return p;
    }

    return null;
  }

  //
  // Substitutes the instruments of all parts according to the given map
  //
  public void substituteInstruments( java.util.Map imap )
  {
    for( Enumeration e = parts.elements(); e.hasMoreElements(); ) {
      Part p = (Part)e.nextElement();
      p.substituteInstrument( imap );
    }
  }


  /**
   *  Checks if score has any notes
   *
   *  @return true if there is at least one note
   *          else  false
   */
  public boolean hasNotes()
  {
    // Stops at the first part with notes; an empty parts list gives false.
    for( int i=0; i < getParts().size(); i++ )
    {
      if( getPart(i).getNotes().size() > 0 ) return true;
    }

    return false;
  }


  /**
   * This method replaces the channel field values in all events in all parts
   * in case a part is assigned with another channel
   */

  public void replaceEventsChannelValue(int from, int to){
    // Renames the channel of matching parts and rewrites every VoiceEvent on channel from in all
    // parts, whatever channel the part itself uses.
    for(int i=0;i<getParts().size();i++){
      Part cPart = getPart(i);
      if(cPart.getChannel()==from)
        cPart.setChannel(to);
      for(int j=0;j<cPart.getEvents().size();j++)
      {
        TimeEvent event = cPart.getEvent(j);
        if(event.getEvent() instanceof VoiceEvent)
        {
          VoiceEvent voiceEvent = (VoiceEvent)event.getEvent();
          if(voiceEvent.getChannel() == from){
            voiceEvent.setChannel( (short) to);
          }
        }
      }

    }
  }

  /**
   *   Finds a free (unbound to any instrument) channel for use
   *
   *   @return channel number, that is ready to be assigned to a new
   *                           added instrument
   */
  public int findFreeChannel(){
    // Returns the lowest number that no part uses, starting at 0. Unlike absorb, 9 is not skipped
    // and there is no upper limit of 15. Parts on 0, 1 and 3 give 2.
    int i = 0;
    while(true){
      boolean yes = true;
      for(int j=0;j<getParts().size();j++){
        Part cPart = getPart(j);
        if(cPart.getChannel()==i) {yes = false; break;}
      }
      if(yes) return i;
      i++;
    }
  }
}
