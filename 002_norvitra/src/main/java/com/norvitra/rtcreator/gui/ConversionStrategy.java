/*
 * Runs a conversion as a fixed sequence: prepareConversion once, then convert on each
 * ConversionItem in list order until the progress inspector reports termination, then
 * finalizeConversion. convertRingtone(r, path, name) turns one parsed ringtone into every selected
 * output type: it applies the limits and transforms set in the options, then passes the result to
 * the abstract five-argument convertRingtone. Failures at each stage go to the ErrorInspector and
 * progress goes to the ProgressInspector. When none are supplied, both inspectors default to no-op
 * objects that never ask to stop. Subclasses supply the actual output handling through the
 * abstract methods.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.plugin.Plugin;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class ConversionStrategy {    
    protected ConversionOptions options;
    protected ErrorInspector errorInspector;
    protected ProgressInspector progressInspector;
    /**
     * One logger shared by every strategy instance; all failures are logged here at warning level
     * before they are reported to the error inspector.
     */
    protected static Logger logger = Logger.getLogger(ConversionStrategy.class.getName());
    
    public static final Logger getLogger() {
        return logger;
    }
    
    public ConversionStrategy() {
        this(new ConversionOptions());
    }

    public ConversionStrategy(ConversionOptions options) {
        this.options = options;
        // The no-op inspectors are anonymous subclasses of the inner abstract classes, so they
        // need this enclosing instance; terminated always returns false, so the run processes
        // every item.
        progressInspector = new AbstractProgressInspector() {};
        errorInspector = new AbstractErrorInspector() {};
    }

    public ConversionStrategy(ConversionOptions options, ProgressInspector progressInspector) {
        this.options = options;
        this.progressInspector = progressInspector;
        errorInspector = new AbstractErrorInspector() {};
    }

    public ConversionStrategy(ConversionOptions options,
                              ProgressInspector progressInspector,
                              ErrorInspector errorInspector) {
        this.options = options;
        this.errorInspector = errorInspector;
        this.progressInspector = progressInspector;
    }

    public ConversionOptions getOptions() {
        return options;
    }

    public void setOptions(ConversionOptions options) {
        this.options = options;
    }

    public ErrorInspector getErrorInspector() {
        return errorInspector;
    }

    public void setErrorInspector(ErrorInspector errorInspector) {
        this.errorInspector = errorInspector;
    }

    public ProgressInspector getProgressInspector() {
        return progressInspector;
    }

    public void setProgressInspector(ProgressInspector progressInspector) {
        this.progressInspector = progressInspector;
    }

    /**
     * A failed preparation is reported but does not stop the run. finalizeConversion runs even
     * after termination or item failures, so subclasses can always release or close what they
     * prepared.
     */
    public final void convert(List items) {
        try {
            prepareConversion();
        } catch (RingtoneConvertException e) {
            logger.warning("Preparation error: " + e.getMessage());
            errorInspector.preparationErrorOccured(e);
        }
        // The termination check comes before each item, so stopping skips the remaining items but
        // never interrupts one in progress.
        for (int i=0; i<items.size() && !progressInspector.terminated(); i++) {
            try {
                ((ConversionItem) items.get(i)).convert(this);
            } catch (Exception e) {
                logger.warning("Error converting item " 
                               + ((ConversionItem) items.get(i)).getDisplayName()
                               + ": " + e.getMessage());
                // Any exception from an item is reported with that item's path as a parsing error,
                // and the loop moves on to the next item.
                errorInspector.parsingErrorOccured(e, ((ConversionItem) items.get(i)).getPath());
            }
            // Fires for every item that was started, whether it succeeded or failed.
            progressInspector.itemProcessed();
        }
        try {
            finalizeConversion();
        } catch (RingtoneConvertException e) {
            logger.warning("Finalization error: " + e.getMessage());
            errorInspector.finalizationErrorOccured(e);
        }

    }
    
    /**
     * Visits each type by index, with outputFormats in step, and converts only when the type is
     * enabled and its flag is set. Transforms run in a fixed order: volume, vibration only, tracks
     * and percussion, channels, time window and fade, size limit, trim. Trim comes after limit, so
     * it works on the size-limited result.
     */
    public void convertRingtone(Ringtone r, String path, String name) {
        RingtoneType[] types = options.getTypes();
        for (int i=0; i<types.length && !progressInspector.terminated(); i++) {
            // Each format starts again from the ringtone that was passed in, not from the previous
            // format's transformed result.
            Ringtone t = r;
            if (options.getType(i).isEnabled() && options.isOutputFormatUsed(i)) {
                if (options.isVolumeChanged())
                    t.setSongVolume(options.getVolumeString());                
                if (options.isVibratones()) 
                    t = t.makeVibrationOnly();
                
                if (options.isTrackLimited()) 
                    t = t.truncateParts(options.getTrackLimit()).filterPercussionInstruments(options.getPercussionInstrumentsLimit());
                
                if (options.isChannelLimited()) {
                    // 1 when percussion should be mono, otherwise -1; this value goes to
                    // truncateChannels with the channel limit.
                    int mono_ch = 0;
                    if (options.isPercussionsMono())
                        mono_ch = 1;
                      else
                          mono_ch = -1;
                    t = t.truncateChannels(options.getChannelLimit(), mono_ch);
                }
                
                if (options.isTimeLimited()) 
                    t = t.limitTime(options.getTimeLimitLeft(), options.getTimeLimitRight()).fade(options.getFadeTime());            
                if (options.isSizeLimited()) {
                    // For Flash, the size limit is worked out with the option string built from
                    // the plugin settings instead of the type's current options, so it matches
                    // what the converter will get.
                    if ("FLASH".equals(types[i].getFormat())) {
                        t = t.limit(types[i].getFormat() + getFlashPluginOptions(), 
                                    options.getSizeLimit());   
                    } else
                        t = t.limit(types[i].getFormat() + types[i].getCurrentOptions(), 
                                    options.getSizeLimit());
                }
                if (options.isTrimmed())
                    t = t.trim();
                // A failure in one format is logged and reported as a conversion error, and the
                // loop goes on to the next format.
                try {
                	if ("FLASH".equals(types[i].getFormat())) {
                        convertRingtone(t, path, name, types[i], getFlashPluginOptions());
                    } else
                    convertRingtone(t, path, name, types[i], types[i].getCurrentOptions());
                } catch (Exception e) {
                    logger.warning("Error converting ringtone " + name
                                   + " to format " + types[i].getFormat()
                                   + " with options " + types[i].getCurrentOptions()
                                   + ": " + e.getMessage());
                    errorInspector.conversionErrorOccured(e);
                }              
            }
            // Fires once per type index, including types that were skipped as not selected.
            progressInspector.ringtoneCreated();
        }
        // Fires once per call, even when termination cut the format loop short.
        progressInspector.ringtoneProcessed();
    }
    
    /**
     * Builds a string of space-led tokens from the FlashConverter plugin parameters, and returns
     * an empty string when the plugin is not found. For example, sound type Event, compression
     * MP3, bitrate 128, an empty skin path and play-on-load true give " EVENT-SOUND MP3 128
     * PLAY-ON-LOAD".
     */
    public String getFlashPluginOptions() {
	    StringBuffer flashPluginOptions = new StringBuffer();
	    String compression, soundType, bitrate, tag, skinPath, simpleMovie, playOnLoad;
	    
	    Plugin plugin = PluginManager.getPlugin("FlashConverter");
    	if (plugin != null) {
	    	Properties config = plugin.getParameters(); 
	    	compression = (String) config.get("flash.sound.compression");
	    	soundType = (String) config.get("flash.sound.type");
	    	bitrate = (String) config.get("flash.bitrate");
	    	skinPath = (String) config.get("flash.skin.path");
	    	simpleMovie = (String) config.get("flash.simple.movie");
	    	playOnLoad = (String) config.get("flash.play.on.load");
	    	
	    	//sound type
	    	if ("Event".equals(soundType)) {
	    		flashPluginOptions.append(" EVENT-SOUND");
	    		//set compresion type
		    	if ("MP3".equals(compression))
		    		flashPluginOptions.append(" MP3");
		    	else if ("ADPCM".equals(compression))
		    		flashPluginOptions.append(" IMA-ADPCM");
	    	} else {
	    		// Every sound type other than Event is treated as streaming, and streaming is
	    		// always MP3.
	    		flashPluginOptions.append(" STREAMING-SOUND");
	    		//compression
	    		flashPluginOptions.append(" MP3");
	    	}
	    	
	    	//set bitrate
	    	if ("MP3".equals(compression) || "Streaming".equals(soundType)) {
	    		if ("-1".equals(bitrate))
	    			flashPluginOptions.append(" " + Integer.toString(-1));
	    		else
	    			flashPluginOptions.append(" " + bitrate);
	    	}
	    	
	    	//set SKIN-PATH
		    if (!"".equals(skinPath) && "false".equals(simpleMovie.toLowerCase())) { 		    	
		    	// Spaces in the skin path become '*' so the path stays a single token in the
		    	// space-separated option string.
		    	tag = skinPath.replaceAll(" ", "*");
		    	flashPluginOptions.append(" SKIN-PATH=" + tag);
		    }
		    //set PLAY-ON-LOAD
		    if ("true".equals(playOnLoad.toLowerCase()))
		    	flashPluginOptions.append(" PLAY-ON-LOAD");	    		    	
    	}    	
	    return flashPluginOptions.toString();
    }
    
    /**
     * Builds tmpPath/<format with spaces turned to underscores>/<name>.<extension>, creating the
     * format subdirectory first; a plain file in the way is deleted and replaced by a directory.
     * For example, "/tmp", format "SP MIDI", extension "mid" and name "song" give
     * "/tmp/SP_MIDI/song.mid".
     */
    public String getConversionPathForSpecificFormat(String tmpPath, RingtoneType formatType, String ringtoneName) {
    	String conversionPath;
    	File dir;  
    	String extension;
    	
    	dir = new File(tmpPath + "/" + formatType.getFormat().replaceAll(" ", "_"));
			if (dir.exists()) {
				if (!dir.isDirectory()) {
					dir.delete();
					dir.mkdir();
				}
			} else
				dir.mkdir();
    	
			// A compound extension such as "a.b" keeps only "b".
			extension = formatType.getFirstExtension();
			// compound extensions keep only their last part
			if (formatType.getFirstExtension().indexOf(".") !=-1) 
				extension = formatType.getFirstExtension().substring(formatType.getFirstExtension().
					lastIndexOf(".") + 1);
			conversionPath = dir.getPath() + "/" + ringtoneName + "." + extension;
			return conversionPath;
    }

    /**
     * Hooks for subclasses: prepare and finalize bracket the whole run, and the five-argument
     * convertRingtone writes one ringtone in one format with the given option string.
     */
    public abstract void prepareConversion() throws RingtoneConvertException;
    public abstract void convertRingtone(Ringtone r, String path, String name, RingtoneType type, String options);
    public abstract void startDirectory(String path);
    public abstract void finishDirectory();
    public abstract void finalizeConversion() throws RingtoneConvertException;
    
    public abstract void setParent(Object parentFrame);
    
    /**
     * terminated is polled before each item and before each format.
     */
    public interface ProgressInspector {
        void itemProcessed();
        void ringtoneProcessed();
        void ringtoneCreated();
        boolean terminated();
    }
    
    public abstract class AbstractProgressInspector implements ProgressInspector {
        public void itemProcessed() {};
        public void ringtoneProcessed() {};
        public void ringtoneCreated() {};
        public boolean terminated() { return false; }
    }
    
    /**
     * Receives preparation and finalization failures, per-item parse failures (with the item's
     * path), and per-format conversion failures.
     */
    public interface ErrorInspector {
        void preparationErrorOccured(Exception e);
        void conversionErrorOccured(Exception e);
        void parsingErrorOccured(Exception e, File errorRingtone);
        void finalizationErrorOccured(Exception e);
    }

    
    public abstract class AbstractErrorInspector implements ErrorInspector {
        public void preparationErrorOccured(Exception e) {};
        public void conversionErrorOccured(Exception e) {};
        public void parsingErrorOccured(Exception e, File errorRingtone) {};
        public void finalizationErrorOccured(Exception e) {};
    }
}
