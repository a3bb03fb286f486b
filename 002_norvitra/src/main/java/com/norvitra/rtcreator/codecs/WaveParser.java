/*
 * Turns a RIFF WAVE byte buffer, or an already parsed parent chunk such as one inside a DLS
 * collection, into a Ringtone by walking the WAVE sub-chunks in file order. parseWave checks the
 * RIFF root and hands its children to parseWaveChunk, which sends each fmt, data and INFO list
 * sub-chunk to its own handler. The fmt chunk creates the WaveFile through WAVECodecs, so it must
 * come before the data chunk. INFO text seen before the fmt chunk is kept in the instance field
 * infoMap and copied into the WaveFile once one exists. A static table maps format tags to names
 * only so that formats without a codec produce a readable error message.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.riff.Chunk;
import com.norvitra.rtcreator.sound.riff.FourCC;
import com.norvitra.rtcreator.sound.riff.ListChunk;
import com.norvitra.rtcreator.sound.riff.ParentChunk;
import com.norvitra.rtcreator.sound.riff.Parser;
import com.norvitra.rtcreator.sound.riff.RIFFChunk;
import com.norvitra.rtcreator.sound.riff.SimpleHandler;
import com.norvitra.rtcreator.sound.wave.WAVECodecs;
import com.norvitra.rtcreator.sound.wave.WaveFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * One instance keeps per-parse INFO state in infoMap; parse and parseDLS reset it on entry, so
 * calls on the same instance share that state and must not overlap.
 */
public class WaveParser implements RingtoneParser {
    
    /**
     * Maps a format tag, written as a decimal string, to a display name. It is filled once by the
     * static block below and read only when WAVECodecs has no codec for a tag; for example, tag
     * 0x0031 is stored under "49".
     */
    public static Hashtable unsupportedCodecs = new Hashtable();
    /**
     * These names reach users only through the error text in parseFormatChunk; which tag a name
     * belongs to is decided by its position in values, not by its field name.
     */
    public static String WAVE_FORMAT_UNKNOWN = "Microsoft Unknown";
    public static String WAVE_FORMAT_ADPCM = "Microsoft ADPCM";
    public static String WAVE_FORMAT_IEEE_FLOAT = "IEEE Float";
    public static String WAVE_FORMAT_VSELP = "Compaq Computer's VSELP";
    public static String WAVE_FORMAT_IBM_CVSD = "IBM CVSD";
    public static String WAVE_FORMAT_OKI_ADPCM = "OKI ADPCM";
    public static String WAVE_FORMAT_MEDIASPACE_ADPCM = "Videologic's MediaSpace ADPCM";
    public static String WAVE_FORMAT_SIERRA_ADPCM = "Sierra ADPCM";
    public static String WAVE_FORMAT_DIGISTD = "DSP Solution's DIGISTD";
    public static String WAVE_FORMAT_DIGIFIX = "DSP Solution's DIGIFIX";
    public static String WAVE_FORMAT_DIALOGIC_OKI_ADPCM = "Dialogic OKI ADPCM";
    public static String WAVE_FORMAT_MEDIAVISION_ADPCM = "MediaVision ADPCM";
    public static String WAVE_FORMAT_CU_CODEC = "HP CU";
    public static String WAVE_FORMAT_YAMAHA_ADPCM = "Yamaha ADPCM";
    public static String WAVE_FORMAT_SONARC = "Speech Compression's Sonarc";
    public static String WAVE_FORMAT_DSPGROUP_TRUESPEECH = "DSP Group's True Speech";
    public static String WAVE_FORMAT_ECHOSC1 = "Echo Speech's EchoSC1";
    public static String WAVE_FORMAT_AUDIOFILE_AF36 = "AudioFile AF36";
    public static String WAVE_FORMAT_APTX = "APTX";
    public static String WAVE_FORMAT_AUDIOFILE_AF10 = "AudioFile AF10";
    public static String WAVE_FORMAT_PROSODY_1612 = "Prosody 1612";
    public static String WAVE_FORMAT_LRC = "LRC";
    public static String WAVE_FORMAT_DOLBY_AC2 = "Dolby AC2";
    public static String WAVE_FORMAT_GSM610 = "GSM610";
    public static String WAVE_FORMAT_MSNAUDIO = "MSNAudio";
    public static String WAVE_FORMAT_ANTEX_ADPCME = "Antex ADPCME";
    public static String WAVE_FORMAT_CONTROL_RES_VQLPC = "Control Res VQLPC";
    public static String WAVE_FORMAT_DIGIREAL = "Digireal";
    public static String WAVE_FORMAT_DIGIADPCM = "DigiADPCM";
    public static String WAVE_FORMAT_CONTROL_RES_CR10 = "Control Res CR10";
    public static String WAVE_FORMAT_NMS_VBXADPCM = "NMS VBXADPCM";
    public static String WAVE_FORMAT_ROLAND_RDAC = "Roland RDAC";
    public static String WAVE_FORMAT_ECHOSC3 = "EchoSC3";
    public static String WAVE_FORMAT_ROCKWELL_ADPCM = "Rockwell ADPCM";
    public static String WAVE_FORMAT_ROCKWELL_DIGITALK = "Rockwell Digit LK";
    public static String WAVE_FORMAT_XEBEC = "Xebec";
    public static String WAVE_FORMAT_G728_CELP = "G.728 CELP";
    public static String WAVE_FORMAT_MSG723 = "MSG723";
    public static String WAVE_FORMAT_MPEG = "MPEG";
    public static String WAVE_FORMAT_RT24 = "RT24";
    public static String WAVE_FORMAT_PAC = "PAC";
    public static String WAVE_FORMAT_LUCENT_G723 = "Lucent G.723";
    public static String WAVE_FORMAT_CIRRUS = "Cirrus";
    public static String WAVE_FORMAT_ESPCM = "ESPCM";
    public static String WAVE_FORMAT_VOXWARE = "Voxware";
    public static String WAVE_FORMAT_CANOPUS_ATRAC = "Canopus Atrac";
    public static String WAVE_FORMAT_G726_ADPCM = "G.726 ADPCM";
    public static String WAVE_FORMAT_G722_ADPCM = "G.722 ADPCM";
    public static String WAVE_FORMAT_DSAT = "DSAT";
    public static String WAVE_FORMAT_DSAT_DISPLAY = "DSAT Display";
    public static String WAVE_FORMAT_VOXWARE_BYTE_ALIGNED = "Voxware Byte Aligned";
    public static String WAVE_FORMAT_VOXWARE_AC8 = "Voxware AC8";
    public static String WAVE_FORMAT_VOXWARE_AC10 = "Voxware AC10";
    public static String WAVE_FORMAT_VOXWARE_AC16 = "Voxware AC16";
    public static String WAVE_FORMAT_VOXWARE_AC20 = "Voxware AC20";
    public static String WAVE_FORMAT_VOXWARE_RT24 = "Voxware MetaVoice";
    public static String WAVE_FORMAT_VOXWARE_RT29 = "Voxware MetaSound";
    public static String WAVE_FORMAT_VOXWARE_RT29HW = "Voxware RT29HW";
    public static String WAVE_FORMAT_VOXWARE_VR12 = "Voxware VR12";
    public static String WAVE_FORMAT_VOXWARE_VR18 = "Voxware VR18";
    public static String WAVE_FORMAT_VOXWARE_TQ40 = "Voxware TQ40";
    public static String WAVE_FORMAT_SOFTSOUND = "Softsound";
    public static String WAVE_FORMAT_VOXWARE_TQ60 = "Voxware TQ60";
    public static String WAVE_FORMAT_MSRT24 = "MSRT24";
    public static String WAVE_FORMAT_G729A = "G.729A";
    public static String WAVE_FORMAT_MVI_MV12 = "MVI MV12";
    public static String WAVE_FORMAT_DF_G726 = "DF G.726";
    public static String WAVE_FORMAT_DF_GSM610 = "DF GSM610";
    public static String WAVE_FORMAT_ISIAUDIO = "ISIAudio";
    public static String WAVE_FORMAT_ONLIVE = "Onlive";
    public static String WAVE_FORMAT_SBC24 = "SBC24";
    public static String WAVE_FORMAT_DOLBY_AC3_SPDIF = "Dolby AC3 SPDIF";
    public static String WAVE_FORMAT_ZYXEL_ADPCM = "ZyXEL ADPCM";
    public static String WAVE_FORMAT_PHILIPS_LPCBB = "Philips LPCBB";
    public static String WAVE_FORMAT_PACKED = "Packed";
    public static String WAVE_FORMAT_RHETOREX_ADPCM = "Rhetorex ADPCM";
    public static String WAVE_FORMAT_IRAT = "BeCubed Software's IRAT";
    public static String WAVE_FORMAT_VIVO_G723 = "Vivo G.723";
    public static String WAVE_FORMAT_VIVO_SIREN = "Vivo Siren";
    public static String WAVE_FORMAT_DIGITAL_G723 = "Digital G.723";
    public static String WAVE_FORMAT_CREATIVE_ADPCM = "Creative ADPCM";
    public static String WAVE_FORMAT_CREATIVE_FASTSPEECH8 = "Creative FastSpeech8";
    public static String WAVE_FORMAT_CREATIVE_FASTSPEECH10 = "Creative FastSpeech10";
    public static String WAVE_FORMAT_QUARTERDECK = "Quarterdeck";
    public static String WAVE_FORMAT_FM_TOWNS_SND = "FM Towns Snd";
    public static String WAVE_FORMAT_BTV_DIGITAL = "BTV Digital";
    public static String WAVE_FORMAT_VME_VMPCM = "VME VMPCM";
    public static String WAVE_FORMAT_OLIGSM = "OLIGSM";
    public static String WAVE_FORMAT_OLIADPCM = "OLIADPCM";
    public static String WAVE_FORMAT_OLICELP = "OLICELP";
    public static String WAVE_FORMAT_OLISBC = "OLISBC";
    public static String WAVE_FORMAT_OLIOPR = "OLIOPR";
    public static String WAVE_FORMAT_LH_CODEC = "LH Codec";
    public static String WAVE_FORMAT_NORRIS = "Norris";
    public static String WAVE_FORMAT_ISIAUDIO1 = "ISIAudio 1";
    public static String WAVE_FORMAT_SOUNDSPACE_MUSICOMPRESS = "Soundspace Music Compression";
    public static String WAVE_FORMAT_DVM = "DVM";
    
    // WAVE format tags, in the same order as values
    public static int []keys = {
    0x0000,// UNKNOWN
    0x0002,// ADPCM
    0x0003,// IEEE_FLOAT
    0x0004,// VSELP
    0x0005,// IBM_CVSD
    0x0010,// OKI_ADPCM
    0x0012,// MEDIASPACE_ADPCM
    0x0013,// SIERRA_ADPCM
    0x0015,// DIGISTD
    0x0016,// DIGIFIX
    0x0017,// DIALOGIC_OKI_ADPCM
    0x0018,// MEDIAVISION_ADPCM
    0x0019,// CU_CODEC
    0x0020,// YAMAHA_ADPCM
    0x0021,// SONARC
    0x0022,// DSPGROUP_TRUESPEECH
    0x0023,// ECHOSC1
    0x0024,// AUDIOFILE_AF36
    0x0025,// APTX
    0x0026,// AUDIOFILE_AF10
    0x0027,// PROSODY_1612
    0x0028,// LRC
    0x0030,// DOLBY_AC2
    0x0031,// GSM610
    0x0032,// MSNAUDIO
    0x0033,// ANTEX_ADPCME
    0x0034,// CONTROL_RES_VQLPC
    0x0035,// DIGIREAL
    0x0036,// DIGIADPCM
    0x0037,// CONTROL_RES_CR10
    0x0038,// NMS_VBXADPCM
    0x0039,// ROLAND_RDAC
    0x003A,// ECHOSC3
    0x003B,// ROCKWELL_ADPCM
    0x003C,// ROCKWELL_DIGITALK
    0x003D,// XEBEC
    0x0041,// G728_CELP
    0x0042,// MSG723
    0x0050,// MPEG
    0x0052,// RT24
    0x0053,// PAC
    0x0059,// LUCENT_G723
    0x0060,// CIRRUS
    0x0061,// ESPCM
    0x0062,// VOXWARE
    0x0063,// CANOPUS_ATRAC
    0x0064,// G726_ADPCM
    0x0065,// G722_ADPCM
    0x0066,// DSAT
    0x0067,// DSAT_DISPLAY
    0x0069,// VOXWARE_BYTE_ALIGNED
    0x0070,// VOXWARE_AC8
    0x0071,// VOXWARE_AC10
    0x0072,// VOXWARE_AC16
    0x0073,// VOXWARE_AC20
    0x0074,// VOXWARE_RT24
    0x0075,// VOXWARE_RT29
    0x0076,// VOXWARE_RT29HW
    0x0077,// VOXWARE_VR12
    0x0078,// VOXWARE_VR18
    0x0079,// VOXWARE_TQ40
    0x0080,// SOFTSOUND
    0x0081,// VOXWARE_TQ60
    0x0082,// MSRT24
    0x0083,// G729A
    0x0084,// MVI_MV12
    0x0085,// DF_G726
    0x0086,// DF_GSM610
    0x0088,// ISIAUDIO
    0x0089,// ONLIVE
    0x0091,// SBC24
    0x0092,// DOLBY_AC3_SPDIF
    0x0097,// ZYXEL_ADPCM
    0x0098,// PHILIPS_LPCBB
    0x0099,// PACKED
    0x0100,// RHETOREX_ADPCM
    0x0101,// IRAT
    0x0111,// VIVO_G723
    0x0112,// VIVO_SIREN
    0x0123,// DIGITAL_G723
    0x0200,// CREATIVE_ADPCM
    0x0202,// CREATIVE_FASTSPEECH8
    0x0203,// CREATIVE_FASTSPEECH10
    0x0220,// QUARTERDECK
    0x0300,// FM_TOWNS_SND
    0x0400,// BTV_DIGITAL
    0x0680,// VME_VMPCM
    0x1000,// OLIGSM
    0x1001,// OLIADPCM
    0x1002,// OLICELP
    0x1003,// OLISBC
    0x1004,// OLIOPR
    0x1100,// LH_CODEC
    0x1400,// NORRIS
    0x1401,// ISIAUDIO1
    0x1500,// SOUNDSPACE_MUSICOMPRESS
    0x2000,// DVM
    };
    
    /**
     * Must stay the same length as keys and in the same order, because the static block pairs
     * keys[i] with values[i]; a shorter values array makes class initialization fail with an index
     * error, and extra names past the end of keys are never reachable.
     */
    public static String []values = {
        WAVE_FORMAT_UNKNOWN,
        WAVE_FORMAT_ADPCM,
        WAVE_FORMAT_IEEE_FLOAT,
        WAVE_FORMAT_VSELP,
        WAVE_FORMAT_IBM_CVSD,
        WAVE_FORMAT_OKI_ADPCM,
        WAVE_FORMAT_MEDIASPACE_ADPCM,
        WAVE_FORMAT_SIERRA_ADPCM,
        WAVE_FORMAT_DIGISTD,
        WAVE_FORMAT_DIGIFIX,
        WAVE_FORMAT_DIALOGIC_OKI_ADPCM,
        WAVE_FORMAT_MEDIAVISION_ADPCM,
        WAVE_FORMAT_CU_CODEC,
        WAVE_FORMAT_YAMAHA_ADPCM,
        WAVE_FORMAT_SONARC,
        WAVE_FORMAT_DSPGROUP_TRUESPEECH,
        WAVE_FORMAT_ECHOSC1,
        WAVE_FORMAT_AUDIOFILE_AF36,
        WAVE_FORMAT_APTX,
        WAVE_FORMAT_AUDIOFILE_AF10,
        WAVE_FORMAT_PROSODY_1612,
        WAVE_FORMAT_LRC,
        WAVE_FORMAT_DOLBY_AC2,
        WAVE_FORMAT_GSM610,
        WAVE_FORMAT_MSNAUDIO,
        WAVE_FORMAT_ANTEX_ADPCME,
        WAVE_FORMAT_CONTROL_RES_VQLPC,
        WAVE_FORMAT_DIGIREAL,
        WAVE_FORMAT_DIGIADPCM,
        WAVE_FORMAT_CONTROL_RES_CR10,
        WAVE_FORMAT_NMS_VBXADPCM,
        WAVE_FORMAT_ROLAND_RDAC,
        WAVE_FORMAT_ECHOSC3,
        WAVE_FORMAT_ROCKWELL_ADPCM,
        WAVE_FORMAT_ROCKWELL_DIGITALK,
        WAVE_FORMAT_XEBEC,
        WAVE_FORMAT_G728_CELP,
        WAVE_FORMAT_MSG723,
        WAVE_FORMAT_MPEG,
        WAVE_FORMAT_RT24,
        WAVE_FORMAT_PAC,
        WAVE_FORMAT_LUCENT_G723,
        WAVE_FORMAT_CIRRUS,
        WAVE_FORMAT_ESPCM,
        WAVE_FORMAT_VOXWARE,
        WAVE_FORMAT_CANOPUS_ATRAC,
        WAVE_FORMAT_G726_ADPCM,
        WAVE_FORMAT_G722_ADPCM,
        WAVE_FORMAT_DSAT,
        WAVE_FORMAT_DSAT_DISPLAY,
        WAVE_FORMAT_VOXWARE_BYTE_ALIGNED,
        WAVE_FORMAT_VOXWARE_AC8,
        WAVE_FORMAT_VOXWARE_AC10,
        WAVE_FORMAT_VOXWARE_AC16,
        WAVE_FORMAT_VOXWARE_AC20,
        WAVE_FORMAT_VOXWARE_RT24,
        WAVE_FORMAT_VOXWARE_RT29,
        WAVE_FORMAT_VOXWARE_RT29HW,
        WAVE_FORMAT_VOXWARE_VR12,
        WAVE_FORMAT_VOXWARE_VR18,
        WAVE_FORMAT_VOXWARE_TQ40,
        WAVE_FORMAT_SOFTSOUND,
        WAVE_FORMAT_VOXWARE_TQ60,
        WAVE_FORMAT_MSRT24,
        WAVE_FORMAT_G729A,
        WAVE_FORMAT_MVI_MV12,
        WAVE_FORMAT_DF_G726,
        WAVE_FORMAT_DF_GSM610,
        WAVE_FORMAT_ISIAUDIO,
        WAVE_FORMAT_ONLIVE,
        WAVE_FORMAT_SBC24,
        WAVE_FORMAT_DOLBY_AC3_SPDIF,
        WAVE_FORMAT_ZYXEL_ADPCM,
        WAVE_FORMAT_PHILIPS_LPCBB,
        WAVE_FORMAT_PACKED,
        WAVE_FORMAT_RHETOREX_ADPCM,
        WAVE_FORMAT_IRAT,
        WAVE_FORMAT_VIVO_G723,
        WAVE_FORMAT_VIVO_SIREN,
        WAVE_FORMAT_DIGITAL_G723,
        WAVE_FORMAT_CREATIVE_ADPCM,
        WAVE_FORMAT_CREATIVE_FASTSPEECH8,
        WAVE_FORMAT_CREATIVE_FASTSPEECH10,
        WAVE_FORMAT_QUARTERDECK,
        WAVE_FORMAT_FM_TOWNS_SND,
        WAVE_FORMAT_BTV_DIGITAL,
		WAVE_FORMAT_VME_VMPCM,
        WAVE_FORMAT_OLIGSM,
        WAVE_FORMAT_OLIADPCM,
        WAVE_FORMAT_OLICELP,
        WAVE_FORMAT_OLISBC,
        WAVE_FORMAT_OLIOPR,
        WAVE_FORMAT_LH_CODEC,
        WAVE_FORMAT_NORRIS,
        WAVE_FORMAT_ISIAUDIO1,
        WAVE_FORMAT_SOUNDSPACE_MUSICOMPRESS,
        WAVE_FORMAT_DVM
    };
    
    
    /**
     * Holds INFO entries (chunk id string to text) found before any fmt chunk; parseFormatChunk
     * copies them into the WaveFile it creates.
     */
    Map infoMap=new HashMap();
    
    static {
        // Runs after the field initializers above because static initializers execute in textual
        // order, so keys and values are already filled here.
        for (int i=0;i<keys.length;i++) {
	        // Keys are stored as decimal strings; parseFormatChunk looks them up with
	        // Short.toString, which gives the same text as Integer.toString for every listed tag
	        // because none exceeds 0x7FFF.
	        unsupportedCodecs.put( new Integer(keys[i]).toString(), values[i]);
        }
    }
    
    public WaveParser() {
               
    }
    
    /**
     * Dispatches each direct sub-chunk by its FourCC in file order and returns the WaveFile built
     * from the fmt chunk, or the passed-in wave unchanged (null from both callers here) when no
     * fmt chunk appears. Sub-chunks with any other id are skipped.
     */
    public WaveFile parseWaveChunk(ParentChunk chunk,WaveFile wave) throws IOException {
        
            int subCount=chunk.getSubChunksCount();
            for (int i=0;i<subCount;i++) {
                // A LIST chunk is cast to ListChunk to read its list type; only INFO lists are
                // read, and other LIST types are ignored because their id matches none of the
                // later branches.
                if (chunk.getSubChunk(i).getId().getFourCC()==FourCC.FOURCC_LIST &&
                ( (ListChunk)chunk.getSubChunk(i)).getListType().getFourCC()==WaveFile.FOURCC_INFO) {
                    parseListChunk(chunk.getSubChunk(i), wave);
                } else if (chunk.getSubChunk(i).getId().getFourCC()==WaveFile.FOURCC_FMT) {
                    // Replaces wave outright; INFO gathered before this point survives only
                    // through infoMap, which parseFormatChunk copies in.
                    wave=parseFormatChunk(chunk.getSubChunk(i).getData());
                } else if (chunk.getSubChunk(i).getId().getFourCC()==WaveFile.FOURCC_FACT) {
                    // parseFactChunk has an empty body, so fact chunks change nothing.
                    parseFactChunk(chunk.getSubChunk(i).getData(),wave);
                } else if (chunk.getSubChunk(i).getId().getFourCC()==WaveFile.FOURCC_DATA) {
                    // Throws when no fmt chunk came earlier, so a data chunk placed before fmt
                    // aborts the whole parse.
                    parseDataChunk(chunk.getSubChunk(i).getData(),wave);
                }
            }
        return wave;
    }
    /**
     * Parses buf as a RIFF tree and requires a RIFF root whose form type is WAVE with at least one
     * sub-chunk; any IOException is rethrown as RingtoneParseException carrying only its message.
     */
    public WaveFile parseWave(byte []buf) throws RingtoneParseException {
 
        WaveFile wave=null;
        try {
            SimpleHandler handler = new SimpleHandler() {
                // Problems the Parser reports through this callback are dropped; success is judged
                // only by the root chunk obtained afterwards.
                public void exception(Exception e) {}
            };

            // parse the RIFF structure
            Parser parser = new Parser(handler);
            parser.parse(buf);
            Chunk rootChunk = handler.getRootChunk();
            // instanceof is false for null as well, so a buffer that yields no root chunk also
            // ends with "Wrong RIFF header".
            if (!(rootChunk instanceof RIFFChunk)) {
                throw new RingtoneParseException("Wrong RIFF header");
            }
            RIFFChunk riff=(RIFFChunk)rootChunk;
            if ( riff.getSubChunksCount()>0 && riff.getFormType().getFourCC()==WaveFile.FOURCC_WAVE) {
                // wave is still null here, so a WaveFile comes back only if the sub-chunks include
                // a fmt chunk.
                return parseWaveChunk(riff, wave);
            } else
                throw new RingtoneParseException("No WAVE chunks found");
        } catch (IOException e) {
            throw new RingtoneParseException(e.getMessage());
        }

    }
    
    /**
     * Entry point for whole files: resets the INFO state, parses, and lets the WaveFile build the
     * Ringtone.
     */
    public Ringtone parse(byte []buf) throws RingtoneParseException {

        infoMap=new HashMap();
        WaveFile wave=parseWave(buf);
        return wave.convertToRingtone();

    }
    
    /**
     * Parses a parent chunk supplied by the caller without the RIFF header and form type checks of
     * parseWave. The cast requires convertToRingtone to return a PCMRingtone; any other Ringtone
     * type raises ClassCastException.
     */
    public PCMRingtone parseDLS(ParentChunk chunk) throws RingtoneParseException {
        infoMap=new HashMap();
        WaveFile wave=null;
        try {
            wave=parseWaveChunk(chunk, null);
        } catch (IOException e) { throw new RingtoneParseException(e.getMessage()); }
        return (PCMRingtone)wave.convertToRingtone();
    }
    
    /**
     * Reads the fixed fields of a fmt chunk in their RIFF order (format tag, channels, sampling
     * rate, average bytes per second, block align) and leaves the rest of the chunk to the
     * codec-specific WaveFile.
     */
    private WaveFile parseFormatChunk(byte []buf) throws IOException {
        WaveFile wave=null;
        DataInputStream dis=new DataInputStream(new ByteArrayInputStream(buf));
        // DataInputStream reads big-endian while RIFF stores fields little-endian, which is why
        // every field passes through NumericUtils.revertBytes.
        short id=NumericUtils.revertBytes(dis.readShort());
        // A null result means no codec handles this tag; the table lookup below only chooses the
        // message. For example, tag 0x0002 becomes "2" and names "Microsoft ADPCM", while a tag
        // absent from keys gets the generic message.
        wave=WAVECodecs.getCodec(id);
        if (wave==null) {
            String codecName= (String)unsupportedCodecs.get( new Short(id).toString());
            if (codecName!=null)
                throw new RingtoneParseException(" WAVE format '"+codecName+"' is not supported");
            else
                throw new RingtoneParseException("Unsupported WAVE format. Probably you don't have appropriate codec installed.");
        }
        // Channels and block align are 16-bit, sampling rate and average bytes per second 32-bit;
        // reading them in this order keeps the stream positioned correctly for
        // parseSpecificFormatData.
        wave.setChannels(NumericUtils.revertBytes(dis.readShort()));
        wave.setSamplingRate(NumericUtils.revertBytes(dis.readInt()));
        wave.setAvgBytesPerSec(NumericUtils.revertBytes(dis.readInt()));
        wave.setBlockAlign(NumericUtils.revertBytes(dis.readShort()));
        // clear followed by putAll makes the WaveFile's info equal to the INFO entries seen so
        // far, dropping whatever getCodec left there.
        wave.getInfo().clear();
        wave.getInfo().putAll(infoMap);
        // dis is positioned just after block align, so the codec reads its own extra fields from
        // there.
        wave.parseSpecificFormatData(dis);
        return wave;
    }
    
    private void parseFactChunk(byte []buf,WaveFile wave) {

    }
    
    /**
     * This method declares no exception yet throws RingtoneParseException, so that type is
     * unchecked and propagates straight out of parse and parseDLS.
     */
    private void parseDataChunk(byte []buf,WaveFile wave) {
        if (wave!=null)
            wave.setData(buf);
        else 
            throw new RingtoneParseException("Format chunk should go before data chunk in WAVE file");
    }
    
    /**
     * Copies each INFO sub-chunk as an id string and text, straight into the WaveFile when one
     * exists, otherwise into infoMap for the next fmt chunk. The text is decoded with the platform
     * default charset, since new String(byte[]) is used.
     */
    private void parseListChunk(Chunk chunk,WaveFile wave) {
        if (wave!=null) {
        ListChunk lChunk = (ListChunk) chunk;
        for (int j = 0; j < lChunk.getSubChunksCount(); j++) {
            Chunk subChunk = lChunk.getSubChunk(j);
            wave.addComment(subChunk.getId().toString(), new String(subChunk.getData()));
        }
        } else {
            // no format chunk yet: keep the info until one is parsed
            ListChunk lChunk = (ListChunk) chunk;
        for (int j = 0; j < lChunk.getSubChunksCount(); j++) {
            Chunk subChunk = lChunk.getSubChunk(j);
            String id=subChunk.getId().toString();
            // A repeated id overwrites the earlier entry in infoMap.
            infoMap.put(id, new String(subChunk.getData()));
        }
    }
        
    }
    
    /**
     * Quick signature check: the buffer needs more than 12 bytes and is compared with "RIFF" and,
     * from offset 8, with "WAVE" through NumericUtils.arraysMatch; a bare 12-byte header is
     * therefore rejected.
     */
    public boolean accepts(byte []buf) {

        if (buf.length>12)
            if (NumericUtils.arraysMatch(buf,"RIFF".getBytes()) )
            if (NumericUtils.arraysMatch(buf,"WAVE".getBytes(),8)) {
                return true;
            }
        return false;
    }
    
    /**
     * Returns "WAVE" for any buffer without inspecting buf.
     */
    public String getFormatInfo(byte[] buf) {
        return "WAVE";
    }
    
}
