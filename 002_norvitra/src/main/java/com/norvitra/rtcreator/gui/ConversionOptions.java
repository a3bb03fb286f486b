/*
 * Holds every setting for one conversion run: where the output goes (a zip archive or a
 * directory), which output ringtone types are selected, and the limits and post-processing flags
 * applied to each ringtone. It also carries update-check state and a localizer for interface
 * strings. The constructor sizes the per-type selection flags to the type array, selects every
 * type, and resets each type's options to their defaults. clone copies the selection flags and the
 * types, so editing a copy does not touch the original's arrays.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.Localizer;

import java.util.Arrays;
import java.util.Date;

public class ConversionOptions implements Cloneable
{
    /**
     * Values for target: the output goes either into a zip archive named by archiveName or into a
     * directory.
     */
    public static final int TARGET_ZIP = 0;
    public static final int TARGET_DIRECTORY = 1;
    
    private String outputPath = "";
    private String archiveName = "converted.zip";
    private int target = TARGET_ZIP;
    /**
     * Output ringtone types, indexed in step with outputFormats;
     * ConversionStrategy.convertRingtone walks this array by index.
     */
    private RingtoneType[] types = RingtoneTypes.getOutputTypes();
    /**
     * One flag per entry of types, at the same index; a type is converted only when this flag and
     * the type's own isEnabled are both true.
     */
    private boolean[] outputFormats;
    
    /**
     * Each flag turns on the matching limit in ConversionStrategy.convertRingtone; while a flag is
     * false, its limit value below is ignored.
     */
    private boolean sizeLimited = false;
    private boolean timeLimited = false;
    private boolean channelLimited = false;
    private boolean trackLimited = false;

    /**
     * Passed to Ringtone.limit, together with the format and option string, when sizeLimited is
     * set.
     */
    private int sizeLimit = 100000;
    /**
     * Start and end of the time window passed to limitTime when timeLimited is set; the default
     * window runs from 0 to 300000.
     */
    private int timeLimitLeft = 0;
    private int timeLimitRight = 300000;
    /**
     * Passed to fade right after the time window is applied, so it only has an effect when
     * timeLimited is set.
     */
    private int fadeTime = 0;
    private int fadeTimeLimit = 10000;
    /**
     * Passed to truncateChannels when channelLimited is set.
     */
    private int channelLimit = 128;
    private int trackLimit = 16;  
    private int percussionInstrumentsLimit = 128;  
    /**
     * Chooses the second argument of truncateChannels: 1 when true and -1 when false.
     */
    private boolean percussionsMono = false;
  
    private boolean trimmed = false;
    private boolean targetSameFolder = false;    
    private boolean sortByFormats = false;
    private boolean nonUntitled = false;
    private boolean isVibratones = false;
    private boolean isVolumeChanged = false;
    private String volumeString = "";    
    
    private boolean applicationStartsFirstTimeFlag = true;
    private boolean checkUpdateFlag = true;
    private Date lastDateRequestToServer;    
    private String lastVersionOnServer = "";
    /**
     * Field initializers have already filled types, so outputFormats can be sized from it here.
     * Each option of each type is switched on or off to match isDefault, which makes a new
     * instance start from default option states.
     */
    public ConversionOptions() {
        outputFormats = new boolean[types.length];
        Arrays.fill(outputFormats, true);
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < types[i].getOptionCount(); j++) {
                if (types[i].getOption(j).isDefault()) {
                    types[i].getOption(j).turnOn();
                } else {
                    types[i].getOption(j).turnOff();
                }
            }
        }
    }
    
    public int getTarget()       { return target; }
    public void setTarget(int t) { target = t; }
    
    public String getOutputPath()            { return outputPath; }
    public void setOutputPath(String path)   { outputPath = path; }
    
    public String getArchiveName()           { return archiveName; }
    public void setArchiveName(String name)  { archiveName = name; }

    /**
     * super.clone copies the fields shallowly, so the copy would otherwise share both arrays and
     * the localizer. The two arrays are rebuilt below; the localizer stays shared.
     */
    protected Object clone() {
        ConversionOptions options = null;
        try {
            options = (ConversionOptions) super.clone();
        } catch (CloneNotSupportedException e) {}
        options.outputFormats = new boolean[outputFormats.length];
        System.arraycopy(outputFormats, 0, options.outputFormats, 0, outputFormats.length);
        options.types = new RingtoneType[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each type is cloned on its own, so the copy does not hold the original's array of
            // types.
            options.types[i] = (RingtoneType) types[i].clone();
        }
        return options;
    }

    /**
     * index must be below outputFormats.length; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isOutputFormatUsed(int index)              { return outputFormats[index]; }
    public void setOutputFormatUsed(int index, boolean state) { outputFormats[index] = state; }
    
    public int getSizeLimit()                { return sizeLimit; }
    public void setSizeLimit(int size)       { sizeLimit = size; }

    public int getTimeLimitLeft()            { return timeLimitLeft; }
    public void setTimeLimitLeft(int ms)     { timeLimitLeft = ms; }
    public int getTimeLimitRight()           { return timeLimitRight; }
    public int getFadeTime()                 { return fadeTime; }
    public void setFadeTime(int ms)          { fadeTime = ms; }
    public int getFadeTimeLimit()            { return fadeTimeLimit; }
    public void setFadeLimit(int ms)         { fadeTimeLimit = ms; }    
    public void setTimeLimitRight(int ms)    { timeLimitRight = ms; }

    public int getChannelLimit()             { return channelLimit; }
    public void setChannelLimit(int limit)   { channelLimit = limit; }

    public int getTrackLimit()               { return trackLimit; }
    public void setTrackLimit(int limit)     { trackLimit = limit; }
    
    public int getPercussionInstrumentsLimit()         { return percussionInstrumentsLimit; }
    public void setPercussionInstrumentsLimit(int limit)     { percussionInstrumentsLimit = limit; }    
    
    public boolean isNonUntitled() {
        return nonUntitled;
    }

    public void setNonUntitled(boolean nonUntitled) {
        this.nonUntitled = nonUntitled;
    }    
    
    public boolean isVibratones() {
        return isVibratones;
    }

    public void setVibratones(boolean isVibratones) {
        this.isVibratones = isVibratones;
    }    
    
    public boolean isVolumeChanged() {
        return isVolumeChanged;
    }

    public void setVolumeChanged(boolean isVolumeChanged) {
        this.isVolumeChanged = isVolumeChanged;
    }     
    
    public String getVolumeString() {
        return volumeString;
    }

    public void setVolumeString(String volumeString) {
        this.volumeString = volumeString;
    }    

    public boolean isApplicationStartsFirstTimeFlag() {
        return applicationStartsFirstTimeFlag;
    }

    public void setApplicationStartsFirstTimeFlag(boolean applicationStartsFirstTimeFlag) {
        this.applicationStartsFirstTimeFlag = applicationStartsFirstTimeFlag;
    }           
    
    public Date getLastDateRequestToServer() {
        return lastDateRequestToServer;
    }

    public void setLastDateRequestToServer(Date lastDateRequestToServer) {
        this.lastDateRequestToServer = lastDateRequestToServer;
    }        
    
    public String getLastVersionOnServer() {
        return lastVersionOnServer;
    }    

    public void setLastVersionOnServer(String lastVersionOnServer) {
        this.lastVersionOnServer = lastVersionOnServer;
    }          

    public boolean isCheckUpdateFlag() {
        return checkUpdateFlag;
    }

    public void setCheckUpdateFlag(boolean checkUpdateFlag) {
        this.checkUpdateFlag = checkUpdateFlag;
    }            
     
    public boolean isSortByFormats() {
        return sortByFormats;
    }

    public void setSortByFormats(boolean sortByFormats) {
        this.sortByFormats = sortByFormats;
    }    
    
   
    
    public boolean isSizeLimited()               { return sizeLimited; }
    public void setSizeLimited(boolean limited)  { sizeLimited = limited; }

    public boolean isTimeLimited()               { return timeLimited; }
    public void setTimeLimited(boolean limited)  { timeLimited = limited; }

    public boolean isChannelLimited()            { return channelLimited; }
    public void setChannelLimited(boolean l)     { channelLimited = l; }

    public boolean isTrackLimited()              { return trackLimited; }
    public void setTrackLimited(boolean l)       { trackLimited = l; }

    /**
     * Returns the live array, so changes made through it change these options directly.
     */
    public RingtoneType[] getTypes() { return types; }
    /**
     * outputFormats is left as it is, so when the new array has a different length, call
     * setOutputFormats with a matching array.
     */
    public void setTypes(RingtoneType[] types) { this.types = types; }
    public RingtoneType getType(int i) { return types[i]; }

    public boolean isTrimmed() { return trimmed; }
    public void setTrimmed(boolean trimmed) { this.trimmed = trimmed; }
    
    public void setTargetSameFolder(boolean targetSameFolder) { 
    	this.targetSameFolder = targetSameFolder; } 
    public boolean isTargetSameFolder()  { return targetSameFolder; }
    
    /**
     * Loaded from the named resource bundle; getString forwards each id to it.
     */
    private Localizer localizer = new Localizer("resources.lang.GUIStrings");
    
    public Localizer getLocalizer() { return localizer; }
    public String getString(String id) { return localizer.getString(id); }

     public boolean isPercussionsMono() {
        return percussionsMono;
    }

    public void setPercussionsMono(boolean percussionsMono) {
        this.percussionsMono = percussionsMono;
    }      
    
    /**
     * Returns the live flag array rather than a copy.
     */
    public boolean[] getOutputFormats() {
        return outputFormats;
    }

    public void setOutputFormats(boolean[] outputFormats) {
        this.outputFormats = outputFormats;
    }        
   
}
