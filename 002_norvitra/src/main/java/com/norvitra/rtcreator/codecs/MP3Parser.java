/*
 * Detects MP3 data by walking its frame headers and decodes it through the external decoder named
 * in the environment's MP3 parser config. parse has FileBasedLameParser decode the bytes, then
 * reads ID3v1 and ID3v2 tags from the same bytes into the ringtone's meta info and sets the
 * average frame bitrate from getBitrate. accepts and getBitrate start the same way: skip a leading
 * ID3v2 tag, scan byte by byte to the first frame header, then step from frame to frame by 4
 * header bytes plus the computed frame size.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.codecs.external.FileBasedLameParser;
import com.norvitra.rtcreator.sound.mp3.ID3TagFirstVersion;
import com.norvitra.rtcreator.sound.mp3.ID3TagHandler;
import com.norvitra.rtcreator.sound.mp3.ID3TagSecondVersion;
import com.norvitra.rtcreator.sound.mp3.MP3FrameHeader;

import java.io.FileInputStream;

public class MP3Parser implements RingtoneParser {
    public static final String DECODER_NAME = "lame";

    public static String[] getSupportedCodecs() {
        return new String[]{DECODER_NAME};
    }

    public Ringtone parse(byte[] content) {
        String[] config = Environment.getMP3ParserConfig();
        if (config[0].equals(""))
        throw new RingtoneParseException("MP3 parser is not configured!");

        if (config[0].equalsIgnoreCase(DECODER_NAME)){
            FileBasedLameParser parser = new FileBasedLameParser(config[1]);
            // The decoder's result is cast to PCMRingtone below, so it must be one; its bitrate
            // becomes -1 when getBitrate finds no frame header.
            Ringtone ringtone = parser.parse(content);
            ID3TagHandler handler = new ID3TagHandler();
            ID3TagFirstVersion first = handler.parseID3TagFirstVersion(content);
            ID3TagSecondVersion second = handler.parseID3TagSecondVersion(content);
            ringtone.getMetaInfo().setMetaInfo(ID3TagHandler.createMetaInformation(first, second));

            ((PCMRingtone)ringtone).setBitrate(getBitrate(content));
            return ringtone;
        } else{
            throw new RingtoneParseException("Unsupported mp3 decoder used" );
        }
    }

    public boolean accepts(byte[] content) {
        int index = 0;
        int mp3FrameCount = 0;
        int mp3FramesSizeSum = 0;
        int lastFrameIdx = 0;
        int requiredMp3FrameCount = 3;
        int id3TagsSizeSum = 0;
        if (ID3TagHandler.isID3TagSecondVersionAtStart(content)){
            index = ID3TagHandler.calcID3TagSecondVersionFullSize(content, 0);
        }
        // Bytes skipped before the first header, including a leading ID3v2 tag, are counted with
        // the tags so the final size check can balance; the index + 2 bound keeps three bytes
        // available from index.
        while((index + 2 < content.length)&&!MP3FrameHeader.accept(content, index)){
            index++;
        }
        id3TagsSizeSum += index; // num of bytes ahead the first mp3 frame

        while(index < content.length){
            // Three frames suffice, checked before reading the next one, so longer data is
            // accepted without being walked to its end.
            if ((mp3FrameCount>= requiredMp3FrameCount))
                return true;

            if (!((index + 2 < content.length)&&MP3FrameHeader.accept(content, index))){
                // An ID3v1 tag between or after frames is skipped as 128 bytes; any other position
                // that is not a frame header rejects the data.
                if (ID3TagHandler.isID3TagFirstVersion(content, index)){
                    // ID3v1 tag is 128 bytes long
                    id3TagsSizeSum += 128;
                    index += 128;
                    continue;
                } else
                    return false;
            }

            int lastFrameSize = MP3FrameHeader.calcFrameSize(content, lastFrameIdx = index);
            index += 4 + lastFrameSize;
            mp3FrameCount++;

            // A last frame running past the end counts only the bytes actually present after its
            // 4-byte header.
            if ((lastFrameIdx + lastFrameSize) > content.length){
                mp3FramesSizeSum += (content.length - lastFrameIdx - 4);
            } else {
                mp3FramesSizeSum += lastFrameSize ;
            }
        }

        // Reached only when the walk stops before the three-frame check fires, so it needs three
        // frames and an exact byte balance: 10 leading bytes and three 104-byte frames in a
        // 322-byte array give 4 × 3 + 300 + 10 = 322, which accepts.
        return ((mp3FrameCount < requiredMp3FrameCount)||(4*mp3FrameCount + mp3FramesSizeSum + id3TagsSizeSum) != content.length)?false:true;
    }

    public String getFormatInfo(byte[] bytes) {
    String formatName = "MP3";
    return formatName;
    }

    /**
     * Averages the bitrate of consecutive frames from the first header, stopping at the first
     * position that is not a header; frames of 128 and 192 give 160.0, and -1 means no frame was
     * found.
     */
    public double getBitrate(byte[] content) {
        int index = 0;
        if (ID3TagHandler.isID3TagSecondVersionAtStart(content))
            index = ID3TagHandler.calcID3TagSecondVersionFullSize(content, 0);

        while((index + 2 < content.length)&&!MP3FrameHeader.accept(content, index)){
            index++;
        }

        int totalBitRate = 0;
        int numberOfFrames = 0;
        while(index < content.length){
            if (!((index + 2 < content.length)&&MP3FrameHeader.accept(content, index))){
                break;
            }
            int lastMpegVersion = MP3FrameHeader.calcMpegVersion(content, index);
            int lastLayerIndex = MP3FrameHeader.calcLayer(content, index);
            int lastBitrate = MP3FrameHeader.calcFrameBitrate(content, index, lastMpegVersion, lastLayerIndex);
            totalBitRate += lastBitrate;
            int lastFrameSize = MP3FrameHeader.calcFrameSize(content, index);
            index += 4 + lastFrameSize;
            numberOfFrames++;
        }

        if (numberOfFrames == 0)
            return -1;

        return ((double)totalBitRate)/numberOfFrames;
    }

    /**
     * Reads a fixed local file into memory, taking available() as its size, and prints whether
     * accepts recognises it.
     */
    public static void main(String[] args) {
        try{
            FileInputStream fis = new FileInputStream("d:/axel.mp3");
            byte[] content = new byte[fis.available()];
            for(int i =0; i < content.length; i++)
                content[i] = (byte)fis.read();

            MP3Parser parser = new MP3Parser();
            System.out.println(parser.accepts(content));

        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
