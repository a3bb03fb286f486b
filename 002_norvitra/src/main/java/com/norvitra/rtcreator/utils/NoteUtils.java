/*
 * Converts between the numeric codes used for notes and text for ringtone notation. Note codes run
 * from 0, a pause or rest, through 1 to 12, the semitones C to B. A pitch is scale * 12 + (note -
 * 1). Duration, special-mark and tempo codes are small indices that map to text or to numbers.
 * Most lookups fall back to a fixed default for a code they do not know, so callers get no error
 * for bad input.
 */
package com.norvitra.rtcreator.utils;

import com.norvitra.rtcreator.Note;

public final class NoteUtils {

	/**
	 * Uses notation 0, so a sharp is written after its letter, as in "C#".
	 */
	public static String getVerbalNote(int nt)
	{
		return getVerbalNote(nt,0);
	}
	
	/**
	 * Code 0 gives "P" and codes 1 to 12 give C to B. Notation 0 puts the sharp after the letter,
	 * and any other notation puts it before, as in "#C". Codes outside 0 to 12 give "undefined".
	 */
	public static String getVerbalNote(int nt,int notacija)
	{
		String nota;
		switch(nt)
		{
			case 0:
				nota="P";
				break;
			case 1:
				nota="C";
				break;
			case 2:
				nota=notacija==0?"C#":"#C";
				break;
			case 3:
				nota="D";
				break;
			case 4:
				nota=notacija==0?"D#":"#D";
				break;
			case 5:
				nota="E";
				break;
			case 6:
				nota="F";
				break;
			case 7:
				nota=notacija==0?"F#":"#F";
				break;
			case 8:
				nota="G";
				break;
			case 9:
				nota=notacija==0?"G#":"#G";
				break;
			case 10:
				nota="A";
				break;
			case 11:
				nota=notacija==0?"A#":"#A";
				break;
			case 12:
				nota="B";
				break;
			default:
				nota="undefined";
				break;
		}
		return nota;
	}
	
	public static String getVerbalDuration(int dr)
	{
		return getVerbalDuration(dr,false);
	}
	
	/**
	 * Index i gives 2^i as text, so 0 gives "1" and 5 gives "32". When nix is true, index 0 gives
	 * an empty string instead. Unknown indices fall back to "4".
	 */
	public static String getVerbalDuration(int dr,boolean nix)
	{
		String duration;
		switch(dr)
		{
	        case 0:	duration=nix?"":"1";break;
	        case 1:	duration="2";	   break;
	        case 2:	duration="4";       break;
	        case 3: duration="8";       break;
	        case 4:	duration="16";      break;
	        case 5: duration="32";      break;
	        default: duration="4";        break;
		}
		return duration;
	}
	
	/**
	 * Marks 1, 2 and 3 give ".", ":" and ";". Mark 0 and any other value give an empty string.
	 */
	public static String getVerbalSpecials(int s)
	{
		String ch;
		switch(s)
		{
	        case 0: ch="";break;
	        case 1: ch=".";break;
	        case 2: ch=":";break;
	        case 3: ch=";";break;
	        default: ch="";break;
		}
		return ch;
	}
	
	/**
	 * Integer division, so pitch 62 is in scale 5.
	 */
	public static int getScaleFromPitch(int pitch)
	{
		return pitch / 12;
	}
	
    /**
     * Maps pitch % 12 to a note code one higher, so pitch 62 has remainder 2 and gives note 3 (D).
     * A negative pitch leaves a negative remainder, matches no case and gives 1.
     */
    public static int getNoteFromPitch(int pitch)
    {
        switch(pitch % 12)
        {
            case  0:	return 1;
            case  1: 	return 2;
            case  2:	return 3;
            case  3: 	return 4;
            case  4: 	return 5;
            case  5: 	return 6;
            case  6:	return 7;
            case  7:	return 8;
            case  8: 	return 9;
            case  9:  	return 10;
			case 10:	return 11;
			case 11:	return 12;
        }
        
        return 1;
    }
    
    /**
     * Inverse of the two methods above: scale 5 and note 3 give 60 + 2 = 62. A note outside 1 to
     * 12, such as the pause code 0, adds an offset of 0.
     */
    public static int getPitchFromNote(int scale,int note)
    {
    	int pitch = 0;
        switch(note)
        {
            case  1:	pitch = 0;break;
            case  2: 	pitch = 1;break;
            case  3:	pitch = 2;break;
            case  4: 	pitch = 3;break;
            case  5: 	pitch = 4;break;
            case  6: 	pitch = 5;break;
            case  7:	pitch = 6;break;
            case  8:	pitch = 7;break;
            case  9: 	pitch = 8;break;
            case 10:  	pitch = 9;break;
			case 11:	pitch = 10;break;
			case 12:	pitch = 11;break;
        }
        
        return scale * 12 + pitch;
    }
	
    /**
     * A duration or note of -1 gives an empty string. Otherwise the text is the lowercase note
     * with a leading sharp, then the duration value as is, then the special mark. For example,
     * note 2, duration 3 and specials 1 give "#c3.".
     */
    public static  String noteToImelodyString(Note n)
    {
        StringBuffer b = new StringBuffer();
        
        if(n.getDuration() == -1)
        	return "";
        
        if(n.getNote() == -1)
        	return "";

        	b.append(getIMelodyNoteFromByte((byte)n.getNote()));
        	b.append(n.getDuration());

        
        if (n.getSpecials() == 1) {
            b.append(".");
        }

        if (n.getSpecials() == 2) {
            b.append(":");
        }
        
        if (n.getSpecials() == 3) {
            b.append(";");
        }
        
        return b.toString();
    }
    
    /**
     * Code 0 is a rest "r", and sharps come before the letter. Codes above 12 or below 0 give an
     * empty string.
     */
    public static String getIMelodyNoteFromByte(byte n)
    {
        switch(n) {
            case 0x00:  return "r";
            case 0x01:  return "c";
            case 0x02:  return "#c";
            case 0x03:  return "d";
            case 0x04:  return "#d";
            case 0x05:  return "e";
            case 0x06:  return "f";
            case 0x07:  return "#f";
            case 0x08:  return "g";
            case 0x09:  return "#g";
            case 0x0a:  return "a";
            case 0x0b:  return "#a";
            case 0x0c:  return "b";
        }
        
        return "";
    }
    
	/**
	 * Divides by 8, so velocity 127 gives volume 15.
	 */
	public static int getVolumeFromVelocity(int velocity)
	{
		return velocity >> 3;
	}
    
	/**
	 * Multiplies by 8, so volume 15 gives 120. The three low bits dropped by the method above are
	 * not restored.
	 */
	public static int getVelocityFromVolume(int volume)
	{
		return volume << 3;
	}
	
    /**
     * Same codes as the method above, but 0 gives "p" and the sharp follows the letter.
     */
    public static String getNoteFromByte(byte n)
    {
        switch(n) {
            case 0x00:  return "p";
            case 0x01:  return "c";
            case 0x02:  return "c#";
            case 0x03:  return "d";
            case 0x04:  return "d#";
            case 0x05:  return "e";
            case 0x06:  return "f";
            case 0x07:  return "f#";
            case 0x08:  return "g";
            case 0x09:  return "g#";
            case 0x0a:  return "a";
            case 0x0b:  return "a#";
            case 0x0c:  return "b";
        }
        
        return "";
    }
    
    /**
     * Inverse of getVerbalDuration: a duration of 2^i gives index i, so 16 gives 4. Any other
     * value gives 2, the index for a quarter.
     */
    public static byte RTTTLDuration(int duration)
    {
       switch(duration)
       {
                  case 1:  return 0;   
                  case 2:  return 1;   
                  case 4:  return 2;   
                  case 8:  return 3;   
                  case 16: return 4;   
                  case 32: return 5; 
                  default: return 2;   
       }
    }

    /**
     * Gives the index of the tempo in getBPMFromNote's table nearest to the absolute bpm. An exact
     * match is looked up directly. Otherwise the thresholds, which sit about halfway between
     * neighbouring table values, decide. For example, 60 is at most 66 and gives 8 (tempo 63).
     * Only an exact 25 gives 0: any lower tempo falls under the first threshold and gives 1.
     * Anything above 850 gives 31.
     */
    public static int getNoteBPM(int bpm)
    {
    	int bpm1 = Math.abs(bpm);
    	switch(bpm1)
    	{
    		case 25: return 0;
    		case 28: return 1;
    		case 31: return 2;
    		case 35: return 3;
    		case 40: return 4;
    		case 45: return 5;
    		case 50: return 6;
    		case 56: return 7;
    		case 63: return 8;
    		case 70: return 9;
    		case 80: return 10;
    		case 90: return 11;
    		case 100: return 12;
    		case 112: return 13;
    		case 125: return 14;
    		case 140: return 15;
    		case 160: return 16;
    		case 180: return 17;
    		case 200: return 18;
    		case 225: return 19;
    		case 250: return 20;
    		case 285: return 21;
    		case 320: return 22;
    		case 355: return 23;
    		case 400: return 24;
    		case 450: return 25;
    		case 500: return 26;
    		case 565: return 27;
    		case 635: return 28;
    		case 715: return 29;
    		case 800: return 30;
    		case 900: return 31;
    	}
    	if(bpm1 <= 29) return 1;
    	if(bpm1 <= 33) return 2;
    	if(bpm1 <= 37) return 3;
    	if(bpm1 <= 42) return 4;
    	if(bpm1 <= 47) return 5;
    	if(bpm1 <= 53) return 6;
    	if(bpm1 <= 59) return 7;
    	if(bpm1 <= 66) return 8;
    	if(bpm1 <= 75) return 9;
    	if(bpm1 <= 85) return 10;
    	if(bpm1 <= 95) return 11;
    	if(bpm1 <= 106) return 12;
    	if(bpm1 <= 118) return 13;
    	if(bpm1 <= 132) return 14;
    	if(bpm1 <= 150) return 15;
    	if(bpm1 <= 170) return 16;
    	if(bpm1 <= 190) return 17;
    	if(bpm1 <= 212) return 18;
    	if(bpm1 <= 237) return 19;
    	if(bpm1 <= 267) return 20;
    	if(bpm1 <= 302) return 21;
    	if(bpm1 <= 337) return 22;
    	if(bpm1 <= 377) return 23;
    	if(bpm1 <= 425) return 24;
    	if(bpm1 <= 475) return 25;
    	if(bpm1 <= 532) return 26;
    	if(bpm1 <= 600) return 27;
    	if(bpm1 <= 675) return 28;
    	if(bpm1 <= 757) return 29;
    	if(bpm1 <= 850) return 30;
    	
    	return 31;
    }
    
    /**
     * Index 0 to 31 gives a tempo rising from 25 to 900. Any other index gives 63, the tempo at
     * index 8.
     */
    public static  int getBPMFromNote(byte nbpm) 
    {
            switch(nbpm) {
            case 0x00: return 25;
            case 0x01: return 28;
            case 0x02: return 31;
            case 0x03: return 35;
            case 0x04: return 40;
            case 0x05: return 45;
            case 0x06: return 50;
            case 0x07: return 56;
            case 0x08: return 63;
            case 0x09: return 70;
            case 0x0a: return 80;
            case 0x0b: return 90;
            case 0x0c: return 100;
            case 0x0d: return 112;
            case 0x0e: return 125;
            case 0x0f: return 140;
            case 0x10: return 160;
            case 0x11: return 180;
            case 0x12: return 200;
            case 0x13: return 225;
            case 0x14: return 250;
            case 0x15: return 285;
            case 0x16: return 320;
            case 0x17: return 355;
            case 0x18: return 400;
            case 0x19: return 450;
            case 0x1a: return 500;
            case 0x1b: return 565;
            case 0x1c: return 635;
            case 0x1d: return 715;
            case 0x1e: return 800;
            case 0x1f: return 900;
             
            }
            
            return 63;
    }
    
	public static double getFrequencyFromPitch(int pitch)
	{
		// Base values for pitches 0 to 11. Each scale above doubles them.
		double[] dbnt = {8.1757989156,
				 8.661957218,
				 9.1770239974,
				 9.7227182413,
				 10.3008611535,
				 10.9133822323,
				 11.5623257097,
				 12.2498573744,
				 12.9782717994,
				 13.75,
				 14.5676175474,
				 15.4338531643};
		
		// Shifting 1 left by the scale gives the factor 2^scale. For pitch 69, the scale is 5, so
		// the factor is 32, and the note is 9, so the result is 13.75 * 32 = 440.0. A negative
		// pitch gives a negative array index.
		int opt = 0x01 << (pitch / 12);
		int nt = pitch % 12;
		
		return dbnt[nt]*opt;
	}
}
