/*
 * Holds the fixed catalogue of ringtone types the GUI offers, with each type's format string,
 * display name, file extensions and the options, option groups and option rules built for it. A
 * static initializer runs once, after the catalogue arrays exist, and derives the input list and
 * the output list from it. The output list is either the catalogue's output entries or a small
 * fixed set, depending on Environment.getConverterOutput(). Lookup methods find a type by
 * extension, by sniffed file data or by format string, scanning the catalogue in declaration order
 * so the first match wins. Availability of many types and options is checked live, from system
 * properties, plugins or codec lookups.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.gui.RingtoneType.DeselectAndDisableRule;
import com.norvitra.rtcreator.gui.RingtoneType.EnableRule;
import com.norvitra.rtcreator.gui.RingtoneType.Group;
import com.norvitra.rtcreator.gui.RingtoneType.Option;
import com.norvitra.rtcreator.gui.RingtoneType.ValueOption;
import com.norvitra.rtcreator.sound.au.AuCodecs;
import com.norvitra.rtcreator.sound.wave.WAVECodecs;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Static common methods and resources for working with ringtone types
 *
 */
public class RingtoneTypes {

	/**
	 * Exposed for callers as a placeholder type; it has an empty extension and no options, and
	 * sits first in the catalogue so every scan meets it before the real formats.
	 */
	public static final RingtoneType UNKNOWN = new RingtoneType("UNKNOWN", false, false, false, false, "Unknown", new String[] {""});
	
	/**
	 * Declaration order matters: every lookup below returns the first qualifying entry, so entries
	 * sharing a format name or extension (IMELODY, MP3, AAC, AMR, AMR-WB, QCP) resolve to
	 * whichever comes first and passes the scan's filter.
	 */
	private static final RingtoneType[] types = { 
			UNKNOWN,
			new RingtoneType("RTTTL", true, true, true, false, "RTTTL/RTX", new String[] {"txt", "rtttl", "rtx"},
					new Option[] {
						new Option(" SCALE-ALWAYS", "Explicit scale"),
						new Option(" FIND-CYCLES", "Find cycles"),
						new Option(" FLOATING-SCALE", "Floating scale")
			}),
			new RingtoneType("MIDI", true, true, true, false, "MIDI", new String[] {"mid", "midi"}) {
				// Anonymous subclasses override init() to register options one by one with
				// addOption, which allows building groups and cross-option rules that the plain
				// Option[] constructor form does not.
				protected void init() {
					addOption(new Option(" COMPACT", "Compact"));
					addOption(new Option(" START-WITH-TEXT", "Move text events to the beginning"));
					addOption(new Option(" DISALLOW-INSTRUMENT-CHANGES", "Disallow instrument changes"));
				}
			},
			new RingtoneType("MIDI 0", false, true, true, false, "MIDI 0", new String[] {"0.mid"}) {
				protected void init() {
					addOption(new Option(" COMPACT", "Compact"));
					addOption(new Option(" START-WITH-TEXT", "Move text events to the beginning"));
					addOption(new Option(" INSERT-VIBRATION", "Insert vibration"));
				}
			},
			new RingtoneType("MIDI SP", false, true, true, false, "SP-MIDI", new String[] {"sp.mid"}) {
				protected void init() {
					addOption(new Option(" COMPACT", "Compact"));
					addOption(new Option(" START-WITH-TEXT", "Move text events to the beginning"));
					// The two options are created before either is added so that the rule can
					// reference NORMALIZE-VIBRA while it is attached to FORBID-SPECIAL-NOTES; the
					// addOption calls then register them in display order.
					Option forbidSpecialNotes = new Option(" FORBID-SPECIAL-NOTES", "No vibration notes");
					Option normalizeVibra = new Option(" NORMALIZE-VIBRA", "Normalize vibra channel");
					// Links NORMALIZE-VIBRA to FORBID-SPECIAL-NOTES with a DeselectAndDisableRule,
					// so the behaviour of one checkbox depends on the state of the other.
					forbidSpecialNotes.addRule(new DeselectAndDisableRule(normalizeVibra));
					addOption(forbidSpecialNotes);
					addOption(normalizeVibra);
					addOption(new Option(" INSERT-VIBRATION", "Insert vibration"));
					addOption(new Option(" DISALLOW-INSTRUMENT-CHANGES", "Disallow instrument changes"));
				}
			},
			new RingtoneType("IMELODY", true, false, true, false, "iMelody", new String[] {"imy"}),
			new RingtoneType("IMELODY 10", true, true, true, false, "iMelody 1.0", new String[] {"10.imy"},
					new Option[] {
						new Option(" COMPACT", "Compact"),
						new Option(" SCALE-ALWAYS", "Explicit scale"),
						new Option(" FIND-CYCLES", "Find cycles"),
						new Option(" FORBID-SPECIAL-NOTES", "No vibe, led or back"),
						new Option(" NO-CRLF", "No carriage returns"),
						new Option(" CONSTANT-VOLUME", "No volume changes"),
						new Option(" NO-HEADERS", "No headers"),
						new Option(" NO-BEAT", "No beat field"),
						new Option(" HEX", "Hexadecimal"),
						new Option(" INSERT-VIBRATION", "Insert vibration"),
						new Option(" INSERT-LIGHT", "Insert light")
					}
					),			
			new RingtoneType("IMELODY", false, true, true, false, "iMelody 1.2", new String[] {"12.imy"},
					new Option[] {
						new Option(" COMPACT", "Compact"),
						new Option(" SCALE-ALWAYS", "Explicit scale"),
						new Option(" FIND-CYCLES", "Find cycles"),
						new Option(" FORBID-SPECIAL-NOTES", "No vibe, led or back"),
						new Option(" NO-CRLF", "No carriage returns"),
						new Option(" CONSTANT-VOLUME", "No volume changes"),
						new Option(" NO-HEADERS", "No headers"),
						new Option(" NO-BEAT", "No beat field"),
						new Option(" HEX", "Hexadecimal"),
						new Option(" INSERT-VIBRATION", "Insert vibration"),
						new Option(" INSERT-LIGHT", "Insert light")
					}
			),
			new RingtoneType("EMELODY", true, true, true, false, "eMelody", new String[] {"emy"}) {		
				// COMPACT and DETAILED-HEADERS share the Headers group and form one choice, while
				// EXTENDED, NO-LIMIT and HEX stay independent options outside any group.
				protected void init() {
					Group group = new Group("Headers");
					addOption(new Option(" COMPACT", "None", group));
					addOption(new Option(" DETAILED-HEADERS", "Detailed", group));			
					addOption(new Option(" EXTENDED", "Extended eMelody (dotted notes supported)"));
					addOption(new Option(" NO-LIMIT", "No 128-byte limit"));
					addOption(new Option(" HEX", "Hexadecimal"));
				}
			},
			new RingtoneType("NOKIA", true, true, true, false, "Nokia binary", new String[] {"ott", "nokia", "rng"},
					new Option[] {
						new Option(" SCALE-ALWAYS", "Explicit scale"),
						new Option(" FIND-CYCLES", "Find cycles", true),
						new Option(" INSERT-UDH", "Insert User Data Header"),
						new ValueOption(" LOOP-COUNT=", "Number of looping", "0"),
						new Option(" CONSTANT-VOLUME", "No volume changes"),
						new Option(" FLOATING-SCALE", "Floating scale")
					}
			),
			new RingtoneType("NOKIATXT", true, true, true, false, "Nokia text", new String[] {"noktxt"},
					new Option[] {
						new Option(" SCALE-ALWAYS", "Explicit scale"),
						new Option(" FIND-CYCLES", "Find cycles", true),
						new Option(" INSERT-UDH", "Insert User Data Header"),
						new ValueOption(" LOOP-COUNT=", "Number of looping", "0"),
						new Option(" CONSTANT-VOLUME", "No volume changes"),
						new Option(" FLOATING-SCALE", "Floating scale")
					}
			),
			new RingtoneType("MOTOROLA", true, true, true, false, "Motorola", new String[] {"mot", "motbin"},
					new Option[] {
						new Option(" SCALE-STARTS-WITH-C-NOTE", "Start scale with C note")
					}
			),
			new RingtoneType("SMAF", true, false, true, true, "Yamaha SMAF", new String[] {"mmf", "smaf"}),
			new RingtoneType("SMAF MA1", false, true, true, false, "Yamaha SMAF MA-1", new String[] {"ma1.mmf"},
					new Option[] {
						/* Rights */
						new Option(" FORBID-SAVE", "Read only"),
						new Option(" FORBID-TRANSMISSION", "No transfer"),
						new Option(" FORBID-EDIT", "No edit"),
						new Option(" NO-CRASH-CYMBAL", "Replace Crash Cymbal")
					}		
			),
			new RingtoneType("SMAF MA2", false, true, true, true, "Yamaha SMAF MA-2", new String[] {"ma2.mmf"}) {
				// MA-2 offers only two sample rates in its group, with 8000 Hz flagged; the four
				// rights options that follow are ungrouped and can be combined freely.
				protected void init() {
					Group group = new Group("Sample rate");
					addOption(new Option(" FREQUENCY-4000", "4000 Hz", group));					
					addOption(new Option(" FREQUENCY-8000", "8000 Hz", true,  group));
					/* Rights */
					addOption(new Option(" FORBID-SAVE", "Read only"));
					addOption(new Option(" FORBID-TRANSMISSION", "No transfer"));
					addOption(new Option(" FORBID-EDIT", "No edit"));
					addOption(new Option(" NO-CRASH-CYMBAL", "Replace Crash Cymbal"));
				}
			},
			new RingtoneType("SMAF MA3", false, true, true, true, "Yamaha SMAF MA-3", new String[] {"ma3.mmf"}) {
				// MA-3 has the widest sample-rate group of the SMAF entries, seven rates with
				// 22050 Hz flagged, followed by the same four ungrouped rights options.
				protected void init() {
					Group group = new Group("Sample rate");
					addOption(new Option(" FREQUENCY-4000", "4000 Hz", group));					
					addOption(new Option(" FREQUENCY-8000", "8000 Hz", group));
					addOption(new Option(" FREQUENCY-11025", "11025 Hz", group));
					addOption(new Option(" FREQUENCY-16000", "16000 Hz", group));
					addOption(new Option(" FREQUENCY-22050", "22050 Hz", true, group));
					addOption(new Option(" FREQUENCY-44100", "44100 Hz", group));
					addOption(new Option(" FREQUENCY-48000", "48000 Hz", group));
					/* Rights */
					addOption(new Option(" FORBID-SAVE", "Read only"));
					addOption(new Option(" FORBID-TRANSMISSION", "No transfer"));
					addOption(new Option(" FORBID-EDIT", "No edit"));
					addOption(new Option(" NO-CRASH-CYMBAL", "Replace Crash Cymbal"));
				}
			},
			new RingtoneType("SMAF PHRASE", true, true, true, false, "Yamaha SMAF Phrase", new String[] {"spf"},
					new Option[] {
						/* Rights */
						new Option(" FORBID-SAVE", "Read only"),
						new Option(" FORBID-TRANSMISSION", "No transfer"),
						new Option(" FORBID-EDIT", "No edit"),
						new Option(" NO-CRASH-CYMBAL", "Replace Crash Cymbal")	
					}
			),
			new RingtoneType("SAGEM", true, false, true, false, "Sagem", new String[] {"sagem", "sag", "srt"}),
			new RingtoneType("SAGEM 10", false, true, true, false, "Sagem 1.0 (monophonic)", new String[] {"10.sagem"}),
			new RingtoneType("SAGEM 21", false, true, true, false, "Sagem 2.1 (polyphonic)", new String[] {"21.sagem"}),
			new RingtoneType("RMID", true, false, true, false, "RIFF MIDI", new String[] {"rmid", "rmi"}, 
					new Option[] {
						new Option(" COMPACT", "Compact"),
						new Option(" FORBID-SPECIAL-NOTES", "No vibration notes")
			}),		
			new RingtoneType("WAVE", true, true, false, true, "WAVE", new String[] {"wav", "wave"}) {
				// WAVE has three groups, channel count, sample type and sample rate, plus one
				// ungrouped CROPPING option whose state is driven by rules attached to the
				// sample-type options.
				protected void init() {
					Group group = new Group("Channel count");
					addOption(new Option(" MONO", "Mono sound", group));
					addOption(new Option(" STEREO", "Stereo sound", group));
					Group typeGroup = new Group("Type");
					Option eightBits = new Option(" 8-BITS", "8 bit linear PCM", typeGroup);
					Option sixteenBits = new Option(" 16-BITS", "16 bit linear PCM", true, typeGroup);
					Option ulaw = new Option(" ULAW", "CCITT u-law", typeGroup);
					// Each compressed type option is enabled only when WAVECodecs returns a codec
					// for the same option string, so a missing codec leaves the option in the list
					// but disabled.
					ulaw.setEnabled(WAVECodecs.getCodec(" ULAW") != null);
					Option alaw = new Option(" ALAW", "CCITT A-law", typeGroup);
					alaw.setEnabled(WAVECodecs.getCodec(" ALAW") != null);
					Option imaAdpcm = new Option(" IMA-ADPCM", "4 bit IMA ADPCM", typeGroup);
					imaAdpcm.setEnabled(WAVECodecs.getCodec(" IMA-ADPCM") != null);
					Option g726_24 = new Option(" G726 24", "24 kbps ITU G.726 ADPCM", typeGroup);
					g726_24.setEnabled(WAVECodecs.getCodec(" G726 24") != null);
					Option g726_32 = new Option(" G726 32", "32 kbps ITU G.726 ADPCM", typeGroup);
					g726_32.setEnabled(WAVECodecs.getCodec(" G726 32") != null);
					Option g726_40 = new Option(" G726 40", "40 kbps ITU G.726 ADPCM", typeGroup);
					g726_40.setEnabled(WAVECodecs.getCodec(" G726 40") != null);
					// CROPPING is created before the rules and added last, because every
					// sample-type option needs a reference to it when its rule is attached.
					Option cropping = new Option(" CROPPING", "Cropping");
					// IMA-ADPCM carries an EnableRule for CROPPING, and each of the seven other
					// sample types carries a DeselectAndDisableRule for it with false as the
					// second argument; a sample type added here later needs its own rule, or it
					// will leave CROPPING unaffected.
					imaAdpcm.addRule(new EnableRule(cropping));
					eightBits.addRule(new DeselectAndDisableRule(cropping, false));
					sixteenBits.addRule(new DeselectAndDisableRule(cropping, false));
					ulaw.addRule(new DeselectAndDisableRule(cropping, false));
					alaw.addRule(new DeselectAndDisableRule(cropping, false));
					g726_24.addRule(new DeselectAndDisableRule(cropping, false));
					g726_32.addRule(new DeselectAndDisableRule(cropping, false));
					g726_40.addRule(new DeselectAndDisableRule(cropping, false));
					// Options are registered only after all rules are attached; the addOption
					// order fixes the order of the sample types within the Type group.
					addOption(eightBits);
					addOption(sixteenBits);
					addOption(ulaw);
					addOption(alaw);
					addOption(imaAdpcm);
					addOption(g726_24);
					addOption(g726_32);
					addOption(g726_40);
					Group rateGroup = new Group("Sample rate");
					addOption(new Option(" FREQUENCY-8000", "8000 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-11025", "11025 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-16000", "16000 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-22050", "22050 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-44100", "44100 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-48000", "48000 Hz", rateGroup));					
					addOption(cropping);
				}
			},
			new RingtoneType("AU", true, true, false, true, "AU", new String[] {"au", "snd"}) {
				// AU lists linear PCM first, then the compressed types, each compressed type gated
				// on whether AuCodecs.getCodec returns a codec for its numeric id.
				protected void init() {
					/* Type group */
					Group group = new Group("Type");
					// The linear PCM entry has an empty option string and is flagged with true; it
					// gets no codec check, unlike the entries after it.
					addOption(new Option("", "linear PCM", true, group));
					Option ulaw, alaw, g726_24, g726_32, g726_40;
					// The assignment inside the addOption call keeps a local reference so that
					// setEnabled can be called on the same Option object right after it is
					// registered.
					addOption((ulaw = new Option(" ULAW", "CCITT u-law", group)));
					ulaw.setEnabled(AuCodecs.getCodec(1) != null);
					addOption((alaw = new Option(" ALAW", "CCITT A-law", group)));
					alaw.setEnabled(AuCodecs.getCodec(27) != null);
					addOption((g726_24 = new Option(" G726 24", "24 kbps ITU G.726 ADPCM", group)));					
					g726_24.setEnabled(AuCodecs.getCodec(25) != null);
					addOption((g726_32 = new Option(" G726 32", "32 kbps ITU G.726 ADPCM", group)));
					g726_32.setEnabled(AuCodecs.getCodec(23) != null);
					addOption((g726_40 = new Option(" G726 40", "40 kbps ITU G.726 ADPCM", group)));
					g726_40.setEnabled(AuCodecs.getCodec(26) != null);
					/* Sample rate group */
					Group rateGroup = new Group("Sample rate");
					addOption(new Option(" FREQUENCY-8000", "8000 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-11025", "11025 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-16000", "16000 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-22050", "22050 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-44100", "44100 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-48000", "48000 Hz", rateGroup));
				}				
			},			
			new RingtoneType("MP3", true, false, false, true, "MP3", new String[] {"mp3"}) {
				// The MP3 reader entry is enabled only when both rtc.parser.mp3.name and
				// rtc.parser.mp3.path are set and non-empty; an empty string counts the same as an
				// absent property. The check runs at each call, so changing the properties at run
				// time changes the result.
				public boolean isEnabled() {
					return System.getProperty("rtc.parser.mp3.name") != null && !System.getProperty("rtc.parser.mp3.name").equals("") &&
					System.getProperty("rtc.parser.mp3.path") != null && !System.getProperty("rtc.parser.mp3.path").equals("");
				}		
			},
			new RingtoneType("MP3", false, true, false, true, "MP3", new String[] {"mp3"}) {								
				// The MP3 writer entry has the same extensions and format name as the entry above
				// but checks the converter properties, so the two entries can be enabled
				// independently of each other.
				public boolean isEnabled() {
					return System.getProperty("rtc.converter.mp3.name") != null && !System.getProperty("rtc.converter.mp3.name").equals("") &&
					System.getProperty("rtc.converter.mp3.path") != null && !System.getProperty("rtc.converter.mp3.path").equals("");					
				}
				
				// The Mono/Stereo group opens with an empty option string flagged as Default; the
				// bitrate group flags 32 kbps, and ABR and the two ID3 tag options stay ungrouped.
				protected void init () {
					Group group = new Group("Mono/Stereo");
					addOption(new Option("", "Default", true, group));
					addOption(new Option(" MONO", "Mono sound", group));
					addOption(new Option(" STEREO", "Stereo sound", group));
					Group bitrateGroup = new Group("Bitrate");
					addOption(new Option(" 8", "8 kbits per second", bitrateGroup));
					addOption(new Option(" 16", "16 kbits per second", bitrateGroup));
					addOption(new Option(" 24", "24 kbits per second", bitrateGroup));
					addOption(new Option(" 32", "32 kbits per second", true, bitrateGroup));
					addOption(new Option(" 48", "48 kbits per second", bitrateGroup));
					addOption(new Option(" 56", "56 kbits per second", bitrateGroup));
					addOption(new Option(" 64", "64 kbits per second", bitrateGroup));
					addOption(new Option(" 80", "80 kbits per second", bitrateGroup));
					addOption(new Option(" 96", "96 kbits per second", bitrateGroup));
					addOption(new Option(" 112", "112 kbits per second", bitrateGroup));
					addOption(new Option(" 128", "128 kbits per second", bitrateGroup));
					addOption(new Option(" 160", "160 kbits per second", bitrateGroup));
					addOption(new Option(" ABR", "Use ABR"));
					addOption(new Option(" ID3V1-TAG", "Disable ID3v1 tag"));
					addOption(new Option(" ID3V2-TAG", "Disable ID3v2 tag"));
				}
			},
			new RingtoneType("AAC", true, false, false, true, "AAC", new String[] {"aac"}) {
				// Same rule as the MP3 reader: AAC counts as available only when both the
				// rtc.parser.aac name and path properties are non-empty.
				public boolean isEnabled() {
					return System.getProperty("rtc.parser.aac.name") != null && !System.getProperty("rtc.parser.aac.name").equals("") &&
					System.getProperty("rtc.parser.aac.path") != null && !System.getProperty("rtc.parser.aac.path").equals("");
				}		
			},
			new RingtoneType("AAC", false, true, false, true, "AAC", new String[] {"aac"}) {								
				public boolean isEnabled() {
					return System.getProperty("rtc.converter.aac.name") != null && !System.getProperty("rtc.converter.aac.name").equals("") &&
					System.getProperty("rtc.converter.aac.path") != null && !System.getProperty("rtc.converter.aac.path").equals("");					
				}
				
				protected void init () {
					Group group = new Group("Bitrate");
					addOption(new Option(" 8", "8 kbits per second", group));
					addOption(new Option(" 16", "16 kbits per second", group));
					addOption(new Option(" 24", "24 kbits per second", group));
					addOption(new Option(" 32", "32 kbits per second", true, group));
					addOption(new Option(" 48", "48 kbits per second", group));
					addOption(new Option(" 56", "56 kbits per second", group));
					addOption(new Option(" 64", "64 kbits per second", group));
					addOption(new Option(" 80", "80 kbits per second", group));
					addOption(new Option(" 96", "96 kbits per second", group));
					addOption(new Option(" 112", "112 kbits per second", group));
					addOption(new Option(" 128", "128 kbits per second", group));
					addOption(new Option(" 160", "160 kbits per second", group));
			        // The two ID3 tag options and the container option are built before
			        // registration because MPEG4_CONTAINER carries a DeselectAndDisableRule for
			        // each tag option; both rules must be attached before the options are added.
			        Option id3v1Tag = new Option(" ID3V1-TAG", "Add ID3v1 tag");
			        Option id3v2Tag = new Option(" ID3V2-TAG", "Add ID3v2 tag");
			        Option mpeg4Container = new Option(" MPEG4_CONTAINER", "MPEG3-4 Container");
			        mpeg4Container.addRule(new DeselectAndDisableRule(id3v1Tag));
			        mpeg4Container.addRule(new DeselectAndDisableRule(id3v2Tag));
			        addOption(id3v1Tag);
			        addOption(id3v2Tag);
			        addOption(mpeg4Container);					
				}
			},
			new RingtoneType("AMR", true, false, false, true, "AMR", new String[] {"amr"}) {
				public boolean isEnabled() {
					return System.getProperty("rtc.parser.amr.name") != null && !System.getProperty("rtc.parser.amr.name").equals("") &&
					System.getProperty("rtc.parser.amr.path") != null && !System.getProperty("rtc.parser.amr.path").equals("");
				}		
			},
			new RingtoneType("AMR", false, true, false, true, "AMR", new String[] {"amr"}) {								
				public boolean isEnabled() {
					return System.getProperty("rtc.converter.amr.name") != null && !System.getProperty("rtc.converter.amr.name").equals("") &&
					System.getProperty("rtc.converter.amr.path") != null && !System.getProperty("rtc.converter.amr.path").equals("");					
				}
				
				// The AMR encoder picks exactly one mode from the Bitrate group, with MR475
				// flagged; there are no other options for this format.
				protected void init () {
					Group group = new Group("Bitrate");
					addOption(new Option(" MR475", "MR475 (4.75 kbps)", true, group));
					addOption(new Option(" MR515", "MR515 (5.15 kbps)", group));
					addOption(new Option(" MR59", "MR59 (5.9 kbps)", group));
					addOption(new Option(" MR67", "MR67 (6.7 kbps)", group));
					addOption(new Option(" MR74", "MR74 (7.4 kbps)", group));
					addOption(new Option(" MR795", "MR795 (7.95 kbps)", group));
					addOption(new Option(" MR102", "MR102 (10.2 kbps)", group));
					addOption(new Option(" MR122", "MR122 (12.2 kbps)", group));
				}
			},
			new RingtoneType("AMR-WB", true, false, false, true, "AMR-WB", new String[] {"awb"}) {
				public boolean isEnabled() {
					return System.getProperty("rtc.parser.amrwb.name") != null && !System.getProperty("rtc.parser.amrwb.name").equals("") &&
					System.getProperty("rtc.parser.amrwb.path") != null && !System.getProperty("rtc.parser.amrwb.path").equals("");
				}		
			},
			new RingtoneType("AMR-WB", false, true, false, true, "AMR-WB", new String[] {"awb"}) {								
				public boolean isEnabled() {
					return System.getProperty("rtc.converter.amrwb.name") != null && !System.getProperty("rtc.converter.amrwb.name").equals("") &&
					System.getProperty("rtc.converter.amrwb.path") != null && !System.getProperty("rtc.converter.amrwb.path").equals("");					
				}
				
				// AMR-WB mirrors the AMR entry with its own nine wideband modes, 6.6 kbps flagged,
				// and is gated on the rtc.converter.amrwb properties.
				protected void init () {
					Group group = new Group("Bitrate");
					addOption(new Option(" WB_MR66", "6.6 kbps", true, group));
					addOption(new Option(" WB_MR885", "8.85 kbps", group));
					addOption(new Option(" WB_MR1265", "12.65 kbps", group));
					addOption(new Option(" WB_MR1425", "14.25 kbps", group));
					addOption(new Option(" WB_MR1585", "15.85 kbps", group));
					addOption(new Option(" WB_MR1825", "18.25 kbps", group));
					addOption(new Option(" WB_MR1985", "19.85 kbps", group));
					addOption(new Option(" WB_MR2305", "23.05 kbps", group));
					addOption(new Option(" WB_MR2385", "23.85 kbps", group));
				}
			},
			new RingtoneType("CMX", true, true, true, true, "Qualcomm CMX", new String[] {"pmd"}) {
				// CMX builds four independent groups, version, rights, content origin and wave
				// encoder, each with one flagged member; the encoder options override Option
				// methods so their state depends on run-time availability.
				protected void init() {
					Group versionGroup = new Group("Version");
					addOption(new Option(" CMX1X", "CMX 1.X", versionGroup));
					addOption(new Option(" CMX2X", "CMX 2.X", versionGroup));
					addOption(new Option(" CMX30", "CMX 3.0", versionGroup));
					addOption(new Option(" CMX31", "CMX 3.1", versionGroup));
					addOption(new Option(" CMX40", "CMX 4.0", versionGroup));
					addOption(new Option(" CMX41", "CMX 4.1", versionGroup));
					addOption(new Option(" CMX43", "CMX 4.3", true, versionGroup));
					Group rightsGroup = new Group("Rights");
					addOption(new Option(" COPYRIGHTED", "Copyrighted", true, rightsGroup));
					addOption(new Option(" NO-COPYRIGHT", "No copyright", rightsGroup));
					Group originGroup = new Group("Content origin");
					addOption(new Option(" DOWNLOADED-FROM-NET", "Downloaded from the net", true, originGroup));
					addOption(new Option(" MOBILE-ORIGINATED", "Mobile originated", originGroup));
					addOption(new Option(" FROM-DESKTOP", "From desktop", originGroup));
					Group encoderGroup = new Group("Wave encoder");
					// The anonymous IMA-ADPCM option reports itself used when it is selected, or
					// when group.hasNoUsedExceptFor(this) holds. Here group is the Option's own
					// group, because no local named group exists in this init(). So when QCELP-13K
					// is unavailable and therefore unused, IMA-ADPCM still counts as used.
					addOption(new Option(" IMA-ADPCM", "IMA-ADPCM", true, encoderGroup) {						
						public boolean isUsed() {
							return super.isUsed() || group.hasNoUsedExceptFor(this);
						}
					});
					// QCELP-13K is enabled only when both rtc.converter.qcp properties are
					// non-empty, and isUsed ANDs with isEnabled, so a selection made while the
					// converter is configured stops counting once the properties are cleared.
					addOption(new Option(" QCELP-13K", "QCELP-13K", encoderGroup) {
						public boolean isEnabled() {
							return System.getProperty("rtc.converter.qcp.name") != null && !System.getProperty("rtc.converter.qcp.name").equals("") &&
							System.getProperty("rtc.converter.qcp.path") != null && !System.getProperty("rtc.converter.qcp.path").equals("");
						}		
						
						public boolean isUsed() {
							return isEnabled() && super.isUsed();
						}
					});
				}
			},
			new RingtoneType("QCP", true, false, false, true, "Qualcomm QCP", new String[] {"qcp"}) {
				// The QCP reader and writer entries follow the same paired pattern as MP3, AAC and
				// AMR: the reader checks the rtc.parser.qcp properties and the writer checks the
				// rtc.converter.qcp properties.
				public boolean isEnabled() {
					return System.getProperty("rtc.parser.qcp.name") != null && !System.getProperty("rtc.parser.qcp.name").equals("") &&
					System.getProperty("rtc.parser.qcp.path") != null && !System.getProperty("rtc.parser.qcp.path").equals("");
				}		
			},
			new RingtoneType("QCP", false, true, false, true, "Qualcomm QCP", new String[] {"qcp"}) {								
				public boolean isEnabled() {
					return System.getProperty("rtc.converter.qcp.name") != null && !System.getProperty("rtc.converter.qcp.name").equals("") &&
					System.getProperty("rtc.converter.qcp.path") != null && !System.getProperty("rtc.converter.qcp.path").equals("");					
				}
				
				protected void init () {
					Group group = new Group("Rate");
					addOption(new Option(" VFR", "Variable full rate", true, group));
					addOption(new Option(" VHR", "Variable half rate", group));
					addOption(new Option(" FFR", "Fixed full rate", group));
					addOption(new Option(" FHR", "Fixed half rate", group));
				}
			},
			new RingtoneType("MFI", true, true, true, true, "MFi", new String[] {"mld"}) {
				// MFi repeats the CMX version, rights and origin structure with its own version
				// pair, flagging MFI 3.X; it has no wave encoder group.
				protected void init() {
					Group group = new Group("Version");
					addOption(new Option(" MFI20", "MFI 2.0", group));
					addOption(new Option(" MFI3X", "MFI 3.X", true, group));
					Group rightsGroup = new Group("Rights");
					addOption(new Option(" COPYRIGHTED", "Copyrighted", true, rightsGroup));
					addOption(new Option(" NO-COPYRIGHT", "No copyright", rightsGroup));
					Group originGroup = new Group("Content origin");
					addOption(new Option(" DOWNLOADED-FROM-NET", "Downloaded from the net", true, originGroup));
					addOption(new Option(" MOBILE-ORIGINATED", "Mobile originated", originGroup));
					addOption(new Option(" FROM-DESKTOP", "From desktop", originGroup));
				}
			},
			new RingtoneType("FLASH", false, true, false, true, "Flash movie", new String[] {"swf"}) {
				// Flash output appears only while PluginManager returns a plugin for the name
				// FlashConverter; the lookup is repeated at each call rather than cached.
				public boolean isEnabled() {
					return PluginManager.getPlugin("FlashConverter") != null;
				}
			},
			new RingtoneType("EMS", false, true, true, false, "EMS", new String[] {"ems"},
					new Option[] {
						new Option(" NO-HEADERS", "No headers"),
						new Option(" NO-BEAT", "No beat field"),
						new ValueOption(" NUMBER-OF-MESSAGES=", "Number of messages", "0")
					}
			),
			new RingtoneType("AIFF", true, true, false, true, "AIFF", new String[] {"aiff"}) {
				// AIFF flags a default in each of its four groups: mono, 16-bit, 22050 Hz and
				// mixing all channels into one.
				protected void init() {
					/* Channel count group */
					Group channelCountGroup = new Group("Channel count");
					addOption(new Option(" MONO", "Mono sound", true, channelCountGroup));  
					addOption(new Option(" STEREO", "Stereo sound", channelCountGroup));    
					/* Type group */
					Group group = new Group("Type");
					addOption(new Option(" 8-BITS", "8 bit linear PCM", group));
					addOption(new Option(" 16-BITS", "16 bit linear PCM", true, group));
					addOption(new Option(" 32-BITS", "32 bit linear PCM", group));
					/* Sample rate group */
					Group rateGroup = new Group("Sample rate");
					addOption(new Option(" FREQUENCY-8000", "8000 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-11025", "11025 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-16000", "16000 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-22050", "22050 Hz", true, rateGroup));
					addOption(new Option(" FREQUENCY-44100", "44100 Hz", rateGroup));
					addOption(new Option(" FREQUENCY-48000", "48000 Hz", rateGroup));
					Group mixingGroup = new Group("Mixing method");
					addOption(new Option(" LEFT-CHANNEL", "Leave only the first channel", mixingGroup)); 
					addOption(new Option(" RIGHT-CHANNEL", "Leave only the last channel", mixingGroup)); 
					addOption(new Option(" MIX-CHANNELS", "Mix all channels into one", true, mixingGroup)); 
				}
			}	
	};
	
	/**
	 * This is computed before fixedOutputTypes because that array's first entry appends it to its
	 * format string, giving "NOKIATXT SCALE-ALWAYS" when Environment.isNokiaScaleAlways() holds
	 * and plain "NOKIATXT" otherwise. Java static initializers run in textual order, so this field
	 * must stay above that array.
	 */
	private static final String nokiaFormatAddon = Environment.isNokiaScaleAlways() ? " SCALE-ALWAYS" : "";
	
	/**
	 * These entries replace the normal output list when Environment.getConverterOutput() returns
	 * 1. They are not part of types, so the extension and format lookups in this class never see
	 * them.
	 */
	private static final RingtoneType[] fixedOutputTypes = new RingtoneType[] {
		new RingtoneType("NOKIATXT" + nokiaFormatAddon, false, true, true, false, "Nokia", new String[] {"ota"}) {
			// Each fixed entry overrides getSuffix with its own code, -M01 through -M05, keeping
			// the five outputs apart even where several share the txt extension.
			public String getSuffix() {
				return "-M01";
			}
		},
		new RingtoneType("SAGEM", false, true, true, false, "Sagem", new String[] {"txt"}) {
			public String getSuffix() {
				return "-M02";
			}
		},
		new RingtoneType("MOTOROLA", false, true, true, false, "Motorola", new String[] {"txt"}) {
			public String getSuffix() {
				return "-M03";
			}
		},
		new RingtoneType("MIDI", false, true, true, false, "MIDI", new String[] {"txt"}) {
			public String getSuffix() {
				return "-M04";
			}
		},
		new RingtoneType("IMELODY COMPACT", false, true, true, false, "iMelody 1.2", new String[] {"ems"}) {
			public String getSuffix() {
				return "-M05";
			}
			
			// Before conversion, the iMelody fixed output passes the ringtone through limit with
			// its own format string and the bound 125, returning the limited ringtone instead of
			// the original.
			public Ringtone preprocess (Ringtone ringtone) {
				return ringtone.limit(getFormat(), 125);
			}
		}
	};
	
	/**
	 * This is filled once by the static block and never reassigned; it holds the catalogue entries
	 * whose isInput() is true, in catalogue order, whether or not they are enabled.
	 */
	private static final RingtoneType[] inputTypes;
	/**
	 * This points either at fixedOutputTypes or at a freshly filtered array; which one is decided
	 * once, when the class is initialised.
	 */
	private static RingtoneType[] outputTypes;
	
	static {
		// The first pass only counts, so that each result array can be allocated at its exact
		// length before the second pass fills it.
		int countInput, countOutput;
		countInput = countOutput = 0; 
		for (int i = 0; i < types.length; i++) {
			if (types[i].isInput()) {
				countInput++;
			}
			if (types[i].isOutput()) {
				countOutput++;
			}
		}
		// The input array is always built from the catalogue; the converter-output setting affects
		// only the output list.
		inputTypes = new RingtoneType[countInput];
		int inputIndex = 0;
		for (int i = 0; i < types.length; i++) {
			if (types[i].isInput()) {
				inputTypes[inputIndex++] = types[i];
			}
		}
		// The setting is read once: the value 1 selects the fixed output set, and any other value
		// builds the list from the catalogue's isOutput() entries. A later change to the setting
		// has no effect on this list.
		switch (Environment.getConverterOutput()) {
		case 1:
			outputTypes = fixedOutputTypes;
			break;
		default:
		{
			// The countOutput computed in the first loop sizes this array exactly, so the index
			// ends equal to its length.
			outputTypes = new RingtoneType[countOutput];
			int outputIndex = 0;
			for (int i = 0; i < types.length; i++) {
				if (types[i].isOutput()) {
					outputTypes[outputIndex++] = types[i];
				}
			}
		}
		}
	}
	
	/**
	 * The private constructor prevents instantiation, since the class holds only static state and
	 * methods.
	 */
	private RingtoneTypes() {}
	
	/**
	 * Returns ringtone type extension
	 */
	public static String getExtension (String format) throws UnsupportedFormatException {
		// Matches the format string exactly and returns the first extension of the first hit,
		// without checking isEnabled. For "MP3", the reader entry wins because it comes first in
		// the catalogue. An unknown format throws rather than returning null.
		for (int i = 0; i < types.length; i++) {
			if (format.equals(types[i].getFormat())) {
				return types[i].getFirstExtension();
			}
		}
		throw new UnsupportedFormatException("This format is not supported");
	}
	
	/**
	 * Returns ringtone type appropriate by extension
	 */
	public static RingtoneType getFormat (String extension) throws UnsupportedFormatException {
		// The extension is lowercased before the lookup, so "MID" finds MIDI. Disabled entries are
		// skipped, so "mp3" resolves to the MP3 reader when its properties are set, falls back to
		// the writer entry when only the converter is configured, and throws when neither is set.
		// Compound extensions such as "0.mid" match only when that exact string is passed.
		for (int i = 0; i < types.length; i++) {
			if (types[i].isEnabled() && types[i].getExtensions().contains(extension.toLowerCase())) {
				return types[i];
			}
		}
		throw new UnsupportedFormatException("Appropriate format not found");
	}
	
	/**
	 * Returns ringtone type appropriate by data
	 */
	public static RingtoneType getFormat (byte[] data) throws UnsupportedFormatException {
		// Detection is delegated to Ringtone.getFormat; an IOException and a null result both end
		// in the same UnsupportedFormatException, so callers cannot tell the two cases apart.
		String format = null;
		try {
			format = Ringtone.getFormat(data);
		} catch (IOException ex) {
			throw new UnsupportedFormatException("Appropriate format not found");
		}
		if (format == null) {
			throw new UnsupportedFormatException("Appropriate format not found");
		}
		// An exact match among enabled entries is tried first. Only when none exists does the
		// basic-format fallback run; for example, a detected "MIDI 0" with that entry disabled
		// would fall back to the first enabled entry whose format begins with "MIDI".
		RingtoneType type = getIdeallyEqualType(format);
		if (type == null) {
			type = getBasicallyEqualType(format);
		}		
		if (type == null) {
			throw new UnsupportedFormatException("Appropriate format not found");
		} 
		return type;
	}
	
	/**
	 * Returns null instead of throwing, so getFormat(byte[]) can try the looser match next.
	 */
	private static RingtoneType getIdeallyEqualType (String format) {
		for (int i = 0; i < types.length; i++) {
			if (types[i].isEnabled() && format.equals(types[i].getFormat())) {
				return types[i];
			}
		}
		return null;
	}
	
	/**
	 * @return first enabled item whose basic format (the part before the first space) matches that of the specified string
	 */	
	private static RingtoneType getBasicallyEqualType (String format) {
		// Comparison is on the text before the first space on both sides, so "NOKIA" matches
		// "NOKIA X" but never "NOKIATXT", since that whole string is its basic format.
		for (int i = 0; i < types.length; i++) {
			if (types[i].isEnabled() && isSameFormat(format, types[i].getFormat())) {
				return types[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns true if the given formats are actually the same
	 */
	private static boolean isSameFormat (String format1, String format2) {		
		// Both sides are reduced the same way, so two formats are equal here whenever the words
		// before their first space match, whatever follows.
		String basicFormat1 = getBasicFormat(format1);
		String basicFormat2 = getBasicFormat(format2);
		return basicFormat1.equals(basicFormat2);
	}
	
	/**
	 * Returns a format stripped of any options. Two same short formats depict the same actual format
	 * 
	 * Example: <pre>NOKIA ON-FLY</pre> becomes NOKIA
	 */
	private static String getBasicFormat (String format) {
        // A string with no space is returned whole, and one beginning with a space reduces to the
        // empty string, so such values compare equal only with each other.
        int pos;
        if ((pos = format.indexOf(" ")) == -1) {
            return format;
        } else {
            return format.substring(0, pos);
        }		
	}
	
	/**
	 * Returns ringtone type longname appropriate by extension
	 */
	public static String getFormatName (String extension) throws UnsupportedFormatException {
		// This returns the format string of the entry chosen by getFormat(String), so it shares
		// that method's enabled filter, lowercasing and exception.
		return getFormat(extension).getFormat();
	}
		
	/**
	 * Returns Set of extensions supported by ringtone manager
	 */
	public static Set getInputRingtoneExtensions() {
		// The set is rebuilt on each call because isEnabled depends on current system properties
		// and plugins; the HashSet merges extensions shared by several entries. It is returned raw
		// and unordered.
		Set extensions = new HashSet();
		for (int i = 0; i < inputTypes.length; i++) {
			if (inputTypes[i].isEnabled()) {
				extensions.addAll(inputTypes[i].getExtensions());
			}
		}
		return extensions;
	}
	
	/**
	 * Returns Set of extensions supported by ringtone manager
	 */
	public static Set getOutputRingtoneExtensions() {
		// This uses outputTypes, so in fixed-output mode it yields the fixed extensions (ota, txt,
		// ems) rather than the catalogue's extensions.
		Set extensions = new HashSet();
		for (int i = 0; i < outputTypes.length; i++) {
			if (outputTypes[i].isEnabled()) {
				extensions.addAll(outputTypes[i].getExtensions());
			}
		}
		return extensions;
	}
	
	/**
	 * Returns input ringtone types
	 */
	public static RingtoneType[] getInputTypes() {
		// Returns the internal array itself, so changes a caller makes to its elements are seen by
		// every later caller.
		return inputTypes;
	}
	
	/**
	 * Returns output ringtone types
	 */
	public static RingtoneType[] getOutputTypes() {
		// Returns the array chosen at class initialisation, which may be fixedOutputTypes itself.
		return outputTypes;
	}
	
	/**
	 * Unlike getFormat(String), this ignores isEnabled, so an extension belonging to an
	 * unavailable type such as "mp3" still returns a display name; otherwise it uses the same
	 * lowercase, first-match scan.
	 */
	public static String getDisplayName(String extension) throws UnsupportedFormatException {
		for (int i = 0; i < types.length; i++) {
			if (types[i].getExtensions().contains(extension.toLowerCase())) {
				return types[i].getDisplayName();
			}
		}
		throw new UnsupportedFormatException("Appropriate format not found");
	}
	
	/**
	 * Returns ringtone type object by it's long format name
	 */
	public static RingtoneType getRingtoneTypeFormat (String format) {
		// A null format returns null at once. Otherwise only catalogue entries with isOutput()
		// true are compared, so a format that exists only on an input entry also yields null, as
		// does any format held only by the fixed output set.
		if (format != null) {
			for (int i = 0; i < types.length; i++) {
				if (types[i].isOutput() && types[i].getFormat().equals(format)) {
					return types[i];
				}
			}
		}
		return null; 
	}
}
