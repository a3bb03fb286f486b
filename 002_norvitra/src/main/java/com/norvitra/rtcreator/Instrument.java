/*
 * Maps an instrument number from 0 to 127 in one of two banks, 0 for melodic and 128 for
 * percussion, to a fixed set of shared Instrument objects. Two private static tables of 128
 * entries each are filled once during class initialization, and an entry's index equals its
 * instrument number. getInstrument checks the bank and then the number before returning the table
 * entry. The public named constants are fetched through getInstrument, so they are the very
 * objects a lookup returns. Because those constants read the tables while the class initializes,
 * each table must be declared above the constants that use it.
 */
package com.norvitra.rtcreator;

/**
 * Both constructors are private, so outside code gets instances only through getInstrument or the
 * named constants. Each bank and number pair maps to exactly one object, which makes identity
 * comparison (==) reliable between any two instances obtained here. The class defines no equals or
 * hashCode of its own.
 */
public class Instrument
{
    /**
     * Holds 0 for every entry of the melodic table and 128 for every entry of the percussion
     * table. It is set only in the constructor and has no setter. isPercussion reads it, and
     * toString prints it.
     */
    private int bankNumber;
    /**
     * Lies in 0..127 and equals the entry's index in its table. The two banks reuse the same
     * range, so this value alone does not identify an instrument.
     */
    private int instrumentNumber;
    /**
     * Display text used only by toString; lookups and comparisons never read it. Percussion
     * entries that have no named constant are built with an empty name.
     */
    private String instrumentName;

    //MELODIC INSTRUMENTS
    private static Instrument[] MELODIC_INSTRUMENTS =  
                        {
                                new Instrument(0,"Acoustic Grand Piano"),
                                new Instrument(1,"Bright Acoustic Piano"),
                                new Instrument(2,"Electric Grand Piano"),
                                new Instrument(3,"Honky-tonk Piano"),
                                new Instrument(4,"Electric Piano 1"),
                                new Instrument(5,"Electric Piano 2"),
                                new Instrument(6,"Harpsichord"),
                                new Instrument(7,"Clavi"),
                                new Instrument(8,"Celesta"),
                                new Instrument(9,"Glockenspiel"),
                                new Instrument(10,"Music Box"),
                                new Instrument(11,"Vibraphone"),
                                new Instrument(12,"Marimba"),
                                new Instrument(13,"Xylophone"),
                                new Instrument(14,"Tubular Bells"),
                                new Instrument(15,"Dulcimer"),
                                new Instrument(16,"Drawbar Organ"),
                                new Instrument(17,"Percussive Organ"),
                                new Instrument(18,"Rock Organ"),
                                new Instrument(19,"Church Organ"),
                                new Instrument(20,"Reed Organ"),
                                new Instrument(21,"Accordion"),
                                new Instrument(22,"Harmonica"),
                                new Instrument(23,"Tango Accordion"),
                                new Instrument(24,"Acoustic Guitar (nylon)"),
                                new Instrument(25,"Acoustic Guitar (steel)"),
                                new Instrument(26,"Electric Guitar (jazz)"),
                                new Instrument(27,"Electric Guitar (clean)"),
                                new Instrument(28,"Electric Guitar (muted)"),
                                new Instrument(29,"Overdriven Guitar"),
                                new Instrument(30,"Distortion Guitar"),
                                new Instrument(31,"Guitar harmonics"),
                                new Instrument(32,"Acoustic Bass"),
                                new Instrument(33,"Electric Bass (finger)"),
                                new Instrument(34,"Electric Bass (pick)"),
                                new Instrument(35,"Fretless Bass"),
                                new Instrument(36,"Slap Bass 1"),
                                new Instrument(37,"Slap Bass 2"),
                                new Instrument(38,"Synth Bass 1"),
                                new Instrument(39,"Synth Bass 2"),
                                new Instrument(40,"Violin"),
                                new Instrument(41,"Viola"),
                                new Instrument(42,"Cello"),
                                new Instrument(43,"Contrabass"),
                                new Instrument(44,"Tremolo Strings"),
                                new Instrument(45,"Pizzicato Strings"),
                                new Instrument(46,"Orchestral Harp"),
                                new Instrument(47,"Timpani"),
                                new Instrument(48,"String Ensemble 1"),
                                new Instrument(49,"String Ensemble 2"),
                                new Instrument(50,"SynthStrings 1"),
                                new Instrument(51,"SynthStrings 2"),
                                new Instrument(52,"Choir Aahs"),
                                new Instrument(53,"Voice Oohs"),
                                new Instrument(54,"Synth Voice"),
                                new Instrument(55,"Orchestra Hit"),
                                new Instrument(56,"Trumpet"),
                                new Instrument(57,"Trombone"),
                                new Instrument(58,"Tuba"),
                                new Instrument(59,"Muted Trumpet"),
                                new Instrument(60,"French Horn"),
                                new Instrument(61,"Brass Section"),
                                new Instrument(62,"SynthBrass 1"),
                                new Instrument(63,"SynthBrass 2"),
                                new Instrument(64,"Soprano Sax"),
                                new Instrument(65,"Alto Sax"),
                                new Instrument(66,"Tenor Sax"),
                                new Instrument(67,"Baritone Sax"),
                                new Instrument(68,"Oboe"),
                                new Instrument(69,"English Horn"),
                                new Instrument(70,"Bassoon"),
                                new Instrument(71,"Clarinet"),
                                new Instrument(72,"Piccolo"),
                                new Instrument(73,"Flute"),
                                new Instrument(74,"Recorder"),
                                new Instrument(75,"Pan Flute"),
                                new Instrument(76,"Blown Bottle"),
                                new Instrument(77,"Shakuhachi"),
                                new Instrument(78,"Whistle"),
                                new Instrument(79,"Ocarina"),
                                new Instrument(80,"Lead 1 (square)"),
                                new Instrument(81,"Lead 2 (sawtooth)"),
                                new Instrument(82,"Lead 3 (calliope)"),
                                new Instrument(83,"Lead 4 (chiff)"),
                                new Instrument(84,"Lead 5 (charang)"),
                                new Instrument(85,"Lead 6 (voice)"),
                                new Instrument(86,"Lead 7 (fifths)"),
                                new Instrument(87,"Lead 8 (bass + lead)"),
                                new Instrument(88,"Pad 1 (new age)"),
                                new Instrument(89,"Pad 2 (warm)"),
                                new Instrument(90,"Pad 3 (polysynth)"),
                                new Instrument(91,"Pad 4 (choir)"),
                                new Instrument(92,"Pad 5 (bowed)"),
                                new Instrument(93,"Pad 6 (metallic)"),
                                new Instrument(94,"Pad 7 (halo)"),
                                new Instrument(95,"Pad 8 (sweep)"),
                                new Instrument(96,"FX 1 (rain)"),
                                new Instrument(97,"FX 2 (soundtrack)"),
                                new Instrument(98,"FX 3 (crystal)"),
                                new Instrument(99,"FX 4 (atmosphere)"),
                                new Instrument(100,"FX 5 (brightness)"),
                                new Instrument(101,"FX 6 (goblins)"),
                                new Instrument(102,"FX 7 (echoes)"),
                                new Instrument(103,"FX 8 (sci-fi)"),
                                new Instrument(104,"Sitar"),
                                new Instrument(105,"Banjo"),
                                new Instrument(106,"Shamisen"),
                                new Instrument(107,"Koto"),
                                new Instrument(108,"Kalimba"),
                                new Instrument(109,"Bag pipe"),
                                new Instrument(110,"Fiddle"),
                                new Instrument(111,"Shanai"),
                                new Instrument(112,"Tinkle Bell"),
                                new Instrument(113,"Agogo"),
                                new Instrument(114,"Steel Drums"),
                                new Instrument(115,"Woodblock"),
                                new Instrument(116,"Taiko Drum"),
                                new Instrument(117,"Melodic Tom"),
                                new Instrument(118,"Synth Drum"),
                                new Instrument(119,"Reverse Cymbal"),
                                new Instrument(120,"Guitar Fret Noise"),
                                new Instrument(121,"Breath Noise"),
                                new Instrument(122,"Seashore"),
                                new Instrument(123,"Bird Tweet"),
                                new Instrument(124,"Telephone Ring"),
                                new Instrument(125,"Helicopter"),
                                new Instrument(126,"Applause"),
                                new Instrument(127,"Gunshot"),
                        };
    /**
     * Static fields initialize in source order, so MELODIC_INSTRUMENTS is already filled when this
     * line runs. If these constants were moved above that table, getInstrument would index a null
     * array during class initialization and the class would fail to load. Each constant aliases
     * the table entry, for example ACOUSTIC_GRAND_PIANO == getInstrument(0) holds.
     */
    public static Instrument ACOUSTIC_GRAND_PIANO = getInstrument(0);
    public static Instrument BRIGHT_ACOUSTIC_PIANO = getInstrument(1);
    public static Instrument ELECTRIC_GRAND_PIANO = getInstrument(2);
    public static Instrument HONKY_TONK_PIANO = getInstrument(3);
    public static Instrument ELECTRIC_PIANO_1 = getInstrument(4);
    public static Instrument ELECTRIC_PIANO_2 = getInstrument(5);
    public static Instrument HARPSICHORD = getInstrument(6);
    public static Instrument CLAVI = getInstrument(7);
    public static Instrument CELESTA = getInstrument(8);
    public static Instrument GLOCKENSPIEL = getInstrument(9);
    public static Instrument MUSIC_BOX = getInstrument(10);
    public static Instrument VIBRAPHONE = getInstrument(11);
    public static Instrument MARIMBA = getInstrument(12);
    public static Instrument XYLOPHONE = getInstrument(13);
    public static Instrument TUBULAR_BELLS = getInstrument(14);
    public static Instrument DULCIMER = getInstrument(15);
    public static Instrument DRAWBAR_ORGAN = getInstrument(16);
    public static Instrument PERCUSSIVE_ORGAN = getInstrument(17);
    public static Instrument ROCK_ORGAN = getInstrument(18);
    public static Instrument CHURCH_ORGAN = getInstrument(19);
    public static Instrument REED_ORGAN = getInstrument(20);
    public static Instrument ACCORDION = getInstrument(21);
    public static Instrument HARMONICA = getInstrument(22);
    public static Instrument TANGO_ACCORDION = getInstrument(23);
    /**
     * Bank 0 is implied by the one-argument lookup. This is entry 24 of the melodic table, with
     * bank 0, number 24 and the name "Acoustic Guitar (nylon)".
     */
    public static Instrument ACOUSTIC_GUITAR_NYLON = getInstrument(24);
    public static Instrument ACOUSTIC_GUITAR_STEEL = getInstrument(25);
    public static Instrument ELECTRIC_GUITAR_JAZZ = getInstrument(26);
    public static Instrument ELECTRIC_GUITAR_CLEAN = getInstrument(27);
    public static Instrument ELECTRIC_GUITAR_MUTED = getInstrument(28);
    public static Instrument OVERDRIVEN_GUITAR = getInstrument(29);
    public static Instrument DISTORTION_GUITAR = getInstrument(30);
    public static Instrument GUITAR_HARMONICS = getInstrument(31);
    /**
     * Melodic number 32, which is distinct from the percussion ACOUSTIC_BASS_DRUM further down.
     * That constant has number 35 in bank 128, and the name similarity has no effect on the
     * lookup.
     */
    public static Instrument ACOUSTIC_BASS = getInstrument(32);
    public static Instrument ELECTRIC_BASS_FINGER = getInstrument(33);
    public static Instrument ELECTRIC_BASS_PICK = getInstrument(34);
    /**
     * Melodic number 35, the same number that ACOUSTIC_BASS_DRUM has in bank 128. getNumber
     * returns 35 for both, and only isPercussion or the bank tells them apart.
     */
    public static Instrument FRETLESS_BASS = getInstrument(35);
    public static Instrument SLAP_BASS_1 = getInstrument(36);
    public static Instrument SLAP_BASS_2 = getInstrument(37);
    public static Instrument SYNTH_BASS_1 = getInstrument(38);
    public static Instrument SYNTH_BASS_2 = getInstrument(39);
    public static Instrument VIOLIN = getInstrument(40);
    public static Instrument VIOLA = getInstrument(41);
    public static Instrument CELLO = getInstrument(42);
    public static Instrument CONTRABASS = getInstrument(43);
    public static Instrument TREMOLO_STRINGS = getInstrument(44);
    public static Instrument PIZZICATO_STRINGS = getInstrument(45);
    public static Instrument ORCHESTRAL_HARP = getInstrument(46);
    public static Instrument TIMPANI = getInstrument(47);
    public static Instrument STRING_ENSEMBLE_1 = getInstrument(48);
    public static Instrument STRING_ENSEMBLE_2 = getInstrument(49);
    public static Instrument SYNTHSTRINGS_1 = getInstrument(50);
    public static Instrument SYNTHSTRINGS_2 = getInstrument(51);
    public static Instrument CHOIR_AAHS = getInstrument(52);
    public static Instrument VOICE_OOHS = getInstrument(53);
    public static Instrument SYNTH_VOICE = getInstrument(54);
    public static Instrument ORCHESTRA_HIT = getInstrument(55);
    public static Instrument TRUMPET = getInstrument(56);
    public static Instrument TROMBONE = getInstrument(57);
    public static Instrument TUBA = getInstrument(58);
    public static Instrument MUTED_TRUMPET = getInstrument(59);
    public static Instrument FRENCH_HORN = getInstrument(60);
    public static Instrument BRASS_SECTION = getInstrument(61);
    public static Instrument SYNTHBRASS_1 = getInstrument(62);
    public static Instrument SYNTHBRASS_2 = getInstrument(63);
    public static Instrument SOPRANO_SAX = getInstrument(64);
    public static Instrument ALTO_SAX = getInstrument(65);
    public static Instrument TENOR_SAX = getInstrument(66);
    public static Instrument BARITONE_SAX = getInstrument(67);
    public static Instrument OBOE = getInstrument(68);
    public static Instrument ENGLISH_HORN = getInstrument(69);
    public static Instrument BASSOON = getInstrument(70);
    public static Instrument CLARINET = getInstrument(71);
    public static Instrument PICCOLO = getInstrument(72);
    public static Instrument FLUTE = getInstrument(73);
    public static Instrument RECORDER = getInstrument(74);
    public static Instrument PAN_FLUTE = getInstrument(75);
    public static Instrument BLOWN_BOTTLE = getInstrument(76);
    public static Instrument SHAKUHACHI = getInstrument(77);
    public static Instrument WHISTLE = getInstrument(78);
    public static Instrument OCARINA = getInstrument(79);
    public static Instrument LEAD_1_SQUARE = getInstrument(80);
    public static Instrument LEAD_2_SAWTOOTH = getInstrument(81);
    public static Instrument LEAD_3_CALLIOPE = getInstrument(82);
    public static Instrument LEAD_4_CHIFF = getInstrument(83);
    public static Instrument LEAD_5_CHARANG = getInstrument(84);
    public static Instrument LEAD_6_VOICE = getInstrument(85);
    public static Instrument LEAD_7_FIFTHS = getInstrument(86);
    /**
     * Entry 87 of the melodic table. The constant name is shorter than the stored display name,
     * but only the number decides which entry is returned.
     */
    public static Instrument LEAD_8_BASS = getInstrument(87);
    public static Instrument PAD_1_NEW_AGE = getInstrument(88);
    public static Instrument PAD_2_WARM = getInstrument(89);
    public static Instrument PAD_3_POLYSYNTH = getInstrument(90);
    public static Instrument PAD_4_CHOIR = getInstrument(91);
    public static Instrument PAD_5_BOWED = getInstrument(92);
    public static Instrument PAD_6_METALLIC = getInstrument(93);
    public static Instrument PAD_7_HALO = getInstrument(94);
    public static Instrument PAD_8_SWEEP = getInstrument(95);
    public static Instrument FX_1_RAIN = getInstrument(96);
    public static Instrument FX_2_SOUNDTRACK = getInstrument(97);
    public static Instrument FX_3_CRYSTAL = getInstrument(98);
    public static Instrument FX_4_ATMOSPHERE = getInstrument(99);
    public static Instrument FX_5_BRIGHTNESS = getInstrument(100);
    public static Instrument FX_6_GOBLINS = getInstrument(101);
    public static Instrument FX_7_ECHOES = getInstrument(102);
    public static Instrument FX_8_SCI_FI = getInstrument(103);
    public static Instrument SITAR = getInstrument(104);
    public static Instrument BANJO = getInstrument(105);
    public static Instrument SHAMISEN = getInstrument(106);
    public static Instrument KOTO = getInstrument(107);
    public static Instrument KALIMBA = getInstrument(108);
    public static Instrument BAG_PIPE = getInstrument(109);
    public static Instrument FIDDLE = getInstrument(110);
    public static Instrument SHANAI = getInstrument(111);
    public static Instrument TINKLE_BELL = getInstrument(112);
    public static Instrument AGOGO = getInstrument(113);
    public static Instrument STEEL_DRUMS = getInstrument(114);
    public static Instrument WOODBLOCK = getInstrument(115);
    public static Instrument TAIKO_DRUM = getInstrument(116);
    public static Instrument MELODIC_TOM = getInstrument(117);
    public static Instrument SYNTH_DRUM = getInstrument(118);
    public static Instrument REVERSE_CYMBAL = getInstrument(119);
    public static Instrument GUITAR_FRET_NOISE = getInstrument(120);
    public static Instrument BREATH_NOISE = getInstrument(121);
    public static Instrument SEASHORE = getInstrument(122);
    public static Instrument BIRD_TWEET = getInstrument(123);
    public static Instrument TELEPHONE_RING = getInstrument(124);
    public static Instrument HELICOPTER = getInstrument(125);
    public static Instrument APPLAUSE = getInstrument(126);
    /**
     * Index 127 is the last valid melodic number. A call to getInstrument(128) is rejected by the
     * range check rather than reading past the 128-entry table.
     */
    public static Instrument GUNSHOT = getInstrument(127);

    //PERCUSSION INSTRUMENTS
    private static Instrument PERCUSSION_INSTRUMENTS[] = 
                        {
                                new Instrument(0,128,""), 
                                new Instrument(1,128,""),
                                new Instrument(2,128,""),
                                new Instrument(3,128,""),
                                new Instrument(4,128,""),
                                new Instrument(5,128,""),
                                new Instrument(6,128,""),
                                new Instrument(7,128,""),
                                new Instrument(8,128,""),
                                new Instrument(9,128,""),
                                new Instrument(10,128,""),
                                new Instrument(11,128,""),
                                new Instrument(12,128,""),
                                new Instrument(13,128,""),
                                new Instrument(14,128,""),
                                new Instrument(15,128,""),
                                new Instrument(16,128,""),
                                new Instrument(17,128,""),
                                new Instrument(18,128,""),
                                new Instrument(19,128,""),
                                new Instrument(20,128,""),
                                new Instrument(21,128,""),
                                new Instrument(22,128,""),
                                new Instrument(23,128,""),
                                new Instrument(24,128,""),
                                new Instrument(25,128,""),
                                new Instrument(26,128,""),
                                new Instrument(27,128,""),
                                new Instrument(28,128,""),
                                new Instrument(29,128,""),
                                new Instrument(30,128,""),
                                new Instrument(31,128,""),
                                new Instrument(32,128,""),
                                new Instrument(33,128,""),
                                new Instrument(34,128,""),
                                new Instrument(35,128,"Acoustic Bass Drum"),
                                new Instrument(36,128,"Bass Drum 1"),
                                new Instrument(37,128,"Side Stick"),
                                new Instrument(38,128,"Acoustic Snare"),
                                new Instrument(39,128,"Hand Clap"),
                                new Instrument(40,128,"Electric Snare"),
                                new Instrument(41,128,"Low Floor Tom"),
                                new Instrument(42,128,"Closed Hi Hat"),
                                new Instrument(43,128,"High Floor Tom"),
                                new Instrument(44,128,"Pedal Hi-Hat"),
                                new Instrument(45,128,"Low Tom"),
                                new Instrument(46,128,"Open Hi-Hat"),
                                new Instrument(47,128,"Low-Mid Tom"),
                                new Instrument(48,128,"Hi Mid Tom"),
                                new Instrument(49,128,"Crash Cymbal 1"),
                                new Instrument(50,128,"High Tom"),
                                new Instrument(51,128,"Ride Cymbal 1"),
                                new Instrument(52,128,"Chinese Cymbal"),
                                new Instrument(53,128,"Ride Bell"),
                                new Instrument(54,128,"Tambourine"),
                                new Instrument(55,128,"Splash Cymbal"),
                                new Instrument(56,128,"Cowbell"),
                                new Instrument(57,128,"Crash Cymbal 2"),
                                new Instrument(58,128,"Vibraslap"),
                                new Instrument(59,128,"Ride Cymbal 2"),
                                new Instrument(60,128,"Hi Bongo"),
                                new Instrument(61,128,"Low Bongo"),
                                new Instrument(62,128,"Mute Hi Conga"),
                                new Instrument(63,128,"Open Hi Conga"),
                                new Instrument(64,128,"Low Conga"),
                                new Instrument(65,128,"High Timbale"),
                                new Instrument(66,128,"Low Timbale"),
                                new Instrument(67,128,"High Agogo"),
                                new Instrument(68,128,"Low Agogo"),
                                new Instrument(69,128,"Cabasa"),
                                new Instrument(70,128,"Maracas"),
                                new Instrument(71,128,"Short Whistle"),
                                new Instrument(72,128,"Long Whistle"),
                                new Instrument(73,128,"Short Guiro"),
                                new Instrument(74,128,"Long Guiro"),
                                new Instrument(75,128,"Claves"),
                                new Instrument(76,128,"Hi Wood Block"),
                                new Instrument(77,128,"Low Wood Block"),
                                new Instrument(78,128,"Mute Cuica"),
                                new Instrument(79,128,"Open Cuica"),
                                new Instrument(80,128,"Mute Triangle"),
                                new Instrument(81,128,"Open Triangle"),
                                new Instrument(82,128,""),
                                new Instrument(83,128,""),
                                new Instrument(84,128,""),
                                new Instrument(85,128,""),
                                new Instrument(86,128,""),
                                new Instrument(87,128,""),
                                new Instrument(88,128,""),
                                new Instrument(89,128,""),
                                new Instrument(90,128,""),
                                new Instrument(91,128,""),
                                new Instrument(92,128,""),
                                new Instrument(93,128,""),
                                new Instrument(94,128,""),
                                new Instrument(95,128,""),
                                new Instrument(96,128,""),
                                new Instrument(97,128,""),
                                new Instrument(98,128,""),
                                new Instrument(99,128,""),
                                new Instrument(100,128,""),
                                new Instrument(101,128,""),
                                new Instrument(102,128,""),
                                new Instrument(103,128,""),
                                new Instrument(104,128,""),
                                new Instrument(105,128,""),
                                new Instrument(106,128,""),
                                new Instrument(107,128,""),
                                new Instrument(108,128,""),
                                new Instrument(109,128,""),
                                new Instrument(110,128,""),
                                new Instrument(111,128,""),
                                new Instrument(112,128,""),
                                new Instrument(113,128,""),
                                new Instrument(114,128,""),
                                new Instrument(115,128,""),
                                new Instrument(116,128,""),
                                new Instrument(117,128,""),
                                new Instrument(118,128,""),
                                new Instrument(119,128,""),
                                new Instrument(120,128,""),
                                new Instrument(121,128,""),
                                new Instrument(122,128,""),
                                new Instrument(123,128,""),
                                new Instrument(124,128,""),
                                new Instrument(125,128,""),
                                new Instrument(126,128,""),
                                new Instrument(127,128,""),
                        };
    /**
     * PERCUSSION_INSTRUMENTS is declared above this block, so it is already filled when these
     * two-argument lookups run during initialization. Named percussion constants cover only
     * numbers 35 to 81. Numbers outside that span in bank 128 are still valid for getInstrument
     * and return the unnamed entries.
     */
    public static Instrument ACOUSTIC_BASS_DRUM = getInstrument(35,128);
    public static Instrument BASS_DRUM_1 = getInstrument(36,128);
    public static Instrument SIDE_STICK = getInstrument(37,128);
    public static Instrument ACOUSTIC_SNARE = getInstrument(38,128);
    public static Instrument HAND_CLAP = getInstrument(39,128);
    public static Instrument ELECTRIC_SNARE = getInstrument(40,128);
    public static Instrument LOW_FLOOR_TOM = getInstrument(41,128);
    /**
     * Number 42 in bank 128. The melodic entry with number 42 is CELLO, and getNumber returns 42
     * for both objects.
     */
    public static Instrument CLOSED_HI_HAT = getInstrument(42,128);
    public static Instrument HIGH_FLOOR_TOM = getInstrument(43,128);
    public static Instrument PEDAL_HI_HAT = getInstrument(44,128);
    public static Instrument LOW_TOM = getInstrument(45,128);
    public static Instrument OPEN_HI_HAT = getInstrument(46,128);
    public static Instrument LOW_MID_TOM = getInstrument(47,128);
    public static Instrument HI_MID_TOM = getInstrument(48,128);
    public static Instrument CRASH_CYMBAL_1 = getInstrument(49,128);
    public static Instrument HIGH_TOM = getInstrument(50,128);
    public static Instrument RIDE_CYMBAL_1 = getInstrument(51,128);
    public static Instrument CHINESE_CYMBAL = getInstrument(52,128);
    public static Instrument RIDE_BELL = getInstrument(53,128);
    public static Instrument TAMBOURINE = getInstrument(54,128);
    public static Instrument SPLASH_CYMBAL = getInstrument(55,128);
    public static Instrument COWBELL = getInstrument(56,128);
    public static Instrument CRASH_CYMBAL_2 = getInstrument(57,128);
    public static Instrument VIBRASLAP = getInstrument(58,128);
    public static Instrument RIDE_CYMBAL_2 = getInstrument(59,128);
    public static Instrument HI_BONGO = getInstrument(60,128);
    public static Instrument LOW_BONGO = getInstrument(61,128);
    public static Instrument MUTE_HI_CONGA = getInstrument(62,128);
    public static Instrument OPEN_HI_CONGA = getInstrument(63,128);
    public static Instrument LOW_CONGA = getInstrument(64,128);
    public static Instrument HIGH_TIMBALE = getInstrument(65,128);
    public static Instrument LOW_TIMBALE = getInstrument(66,128);
    public static Instrument HIGH_AGOGO = getInstrument(67,128);
    public static Instrument LOW_AGOGO = getInstrument(68,128);
    public static Instrument CABASA = getInstrument(69,128);
    public static Instrument MARACAS = getInstrument(70,128);
    public static Instrument SHORT_WHISTLE = getInstrument(71,128);
    public static Instrument LONG_WHISTLE = getInstrument(72,128);
    public static Instrument SHORT_GUIRO = getInstrument(73,128);
    public static Instrument LONG_GUIRO = getInstrument(74,128);
    public static Instrument CLAVES = getInstrument(75,128);
    public static Instrument HI_WOOD_BLOCK = getInstrument(76,128);
    public static Instrument LOW_WOOD_BLOCK = getInstrument(77,128);
    public static Instrument MUTE_CUICA = getInstrument(78,128);
    public static Instrument OPEN_CUICA = getInstrument(79,128);
    public static Instrument MUTE_TRIANGLE = getInstrument(80,128);
    /**
     * Number 81 is the last percussion entry that has a constant and a display name. Entries 82 to
     * 127 exist in the table only so that every number in the checked range indexes a real object.
     */
    public static Instrument OPEN_TRIANGLE = getInstrument(81,128);

    /**
     * Used by every entry of the melodic table, so melodic instances never set a bank explicitly.
     * The bank becomes 0 through the delegation below.
     */
    private Instrument(int instrumentNumber, String instrumentName)
    {             
        // The argument order here is number, then bank, then name, the same order getInstrument
        // takes. Swapping the middle argument would produce an instance with a wrong bank, and
        // isPercussion would then report the wrong result.
        this( instrumentNumber,0,instrumentName);
    }

    /**
     * Used directly by the percussion table with bank 128, and indirectly by the melodic table
     * with bank 0. No validation happens here, because only the two tables in this class call it
     * and they pass fixed values.
     */
    private Instrument(int instrumentNumber,int bankNumber, String instrumentName)
    {
        this.bankNumber = bankNumber;
        this.instrumentNumber = instrumentNumber;
        this.instrumentName = instrumentName;
    }

    /**
     * Returns instrument for in given number (on bank 0)
     */
    public static Instrument getInstrument(int instrumentNumber) throws IncorrectInstrumentException
    {
        // Delegates with bank 0, so the bank check always passes and only the number range can
        // fail. For example, getInstrument(-1) throws with the message "Instrument number -1 out
        // of range".
        return getInstrument(instrumentNumber,0);
    }

    /**
     * Returns instrument for in given number and given bank
     */
    public static Instrument getInstrument(int instrumentNumber,int bankNumber) throws IncorrectInstrumentException
    {
        // The bank is checked before the number, so a call with both wrong reports only the bank.
        // For example, getInstrument(200, 5) fails with the bank message. The literals 0 and 128
        // equal MELODIC_BANK and PERCUSSION_BANK.
        if (bankNumber!=0 && bankNumber!=128) throw new IncorrectInstrumentException("Only banks 0 and 128 are currently supported. There's no support for bank "+bankNumber);
        // Both tables hold exactly 128 entries. This check therefore turns what would be an
        // ArrayIndexOutOfBoundsException into IncorrectInstrumentException with a readable
        // message.
        if (instrumentNumber<0 || instrumentNumber>127) throw new IncorrectInstrumentException("Instrument number "+instrumentNumber+" out of range. It should be between 0 and 127");
        // After the check above, any bank that is not 0 can only be 128, so the else branch always
        // reads the percussion table. Example: getInstrument(38, 128) passes both checks and
        // returns PERCUSSION_INSTRUMENTS[38], the same object as ACOUSTIC_SNARE.
        if (bankNumber==0) return MELODIC_INSTRUMENTS[instrumentNumber];
        else return PERCUSSION_INSTRUMENTS[instrumentNumber];
    }

    /**
     * True only for instances from the percussion table, since that table is the only place the
     * constructors receive 128. Callers need it together with getNumber to tell, for example,
     * melodic 35 from percussion 35.
     */
    public boolean isPercussion()
    {
        return bankNumber==128;
    }

    /**
     * Returns the number without its bank. For ACOUSTIC_SNARE this gives 38, and for melodic entry
     * 38 (SYNTH_BASS_1) it also gives 38.
     */
    public int getNumber()
    {
        return instrumentNumber;
    }

    /**
     * Produces a bracketed text with all three fields. For example, ACOUSTIC_GRAND_PIANO prints as
     * "[bank=0, number=0, name=Acoustic Grand Piano]".
     */
    public String toString()
    {
        // For unnamed percussion entries the text ends in "name=]", since their stored name is
        // empty. CLOSED_HI_HAT prints as "[bank=128, number=42, name=Closed Hi Hat]".
        return "[bank="+bankNumber+", number="+instrumentNumber+", name="+instrumentName+"]";
    }

    /*
     * Points to the "melodic bank" - that is the group of instruments that can be used as melodic instruments
     */
    public static final int MELODIC_BANK=0;

    /*
     * Points to the "percussion bank" - that is the group of instruments that can be used as percussion instruments
     */
    public static final int PERCUSSION_BANK=128;
}
