package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.aiff.AiffFile;
import com.norvitra.rtcreator.sound.iff.Chunk;
import com.norvitra.rtcreator.sound.iff.FORMChunk;
import com.norvitra.rtcreator.sound.iff.ParentChunk;
import com.norvitra.rtcreator.sound.iff.Parser;
import com.norvitra.rtcreator.sound.iff.SimpleHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parser for AIFF files.
 */
public class AiffParser implements RingtoneParser {

    public static final int SIGN_MASK = 0x80;
    public static final int NOT_SIGN_MASK = 0x7F;

    /**
     * Parses bytes of the COMM chunk.
     *
     * @param body Bytes of the chunk's body.
     */
    public void parseCommonChunk(byte[] body, AiffFile aiffFile) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(body);
        DataInputStream dataStream = new DataInputStream(stream);

        aiffFile.setChannelCount(dataStream.readShort());
        aiffFile.setSampleFramesCount(dataStream.readInt());
        aiffFile.setBitsPerSample(dataStream.readShort());
        dataStream.readByte(); // sign and high byte of the exponent, ignored
        int sgnExp = dataStream.readByte();
        // Gives the right-shift that turns the top 32 mantissa bits into the integer rate. For
        // 44100 the exponent is 0x400E, so the low byte is 14 and the shift is 30 - 14 = 16.
        // 0xAC440000 >> 16 = 44100.
        byte exponent = (byte) (30 - sgnExp);
        long af = (((long) dataStream.readInt()) & 0xFFFFFFFFL); // upper 32 bits of the mantissa
        // shift the mantissa down to the integer value, rounding up on the last bit shifted out
        long af2 = af;
        while ((exponent--) != 0) {
            af2 = af;
            af >>= 1;
        }
        // af2 holds the value before the last shift, so its low bit is the last bit shifted out.
        // If it is 1, the rate is rounded up.
        af += ((af2 & 1) != 0) ? 1 : 0;
        aiffFile.setSamplingRate((int) af);

        stream.close();
        dataStream.close();
    }

    /**
     * Parses the bytes of given chunk's body.
     *
     * @param body Bytes of the chunk's body
     */
    public void parseSoundData(byte[] body, AiffFile aiffFile) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(body);
        DataInputStream dataStream = new DataInputStream(stream);

        // The whole SSND body is kept, including its leading 8 bytes of offset and block size.
        aiffFile.setSoundData(body);

        stream.close();
        dataStream.close();
    }

    /**
     * Parses the sub chunks of the AIFF FORM chunk into the given AiffFile.
     *
     * @param aiffChunk the AIFF chunk.
     * @param aiffFile the AiffFile object to fill
     */
    public void parseAiffChunk(ParentChunk aiffChunk, AiffFile aiffFile) throws IOException, RingtoneParseException {
        boolean commonChunkFound = false;

        // Only the first COMM chunk is used. COMM is parsed before SSND, so the sample format is
        // known first.
        for (int i = 0; i < aiffChunk.getSubChunksCount(); i ++) {
            if (aiffChunk.getSubChunk(i).getId().getFourCC() == AiffFile.FOURCC_COMMON) {
                parseCommonChunk(aiffChunk.getSubChunk(i).getData(), aiffFile);
                commonChunkFound = true;
                break;
            }
        }
        if (!commonChunkFound) {
            throw new RingtoneParseException("Requiered chunk COMM not found");
        }

        boolean soundDataChunkFound = false;

        for (int i = 0; i < aiffChunk.getSubChunksCount(); i ++) {
            if (aiffChunk.getSubChunk(i).getId().getFourCC() == AiffFile.FOURCC_SOUND_DATA) {
                parseSoundData(aiffChunk.getSubChunk(i).getData(), aiffFile);
                soundDataChunkFound = true;
                break;
            }
        }
        if (!soundDataChunkFound) {
            throw new RingtoneParseException("Requiered chunk SSND not found");
        }

        // Text chunks are decoded with the platform default charset. A later duplicate chunk
        // overwrites an earlier one.
        for (int i = 0; i < aiffChunk.getSubChunksCount(); i ++) {
            if (aiffChunk.getSubChunk(i).getId().getFourCC() == AiffFile.FOURCC_NAME) {
                aiffFile.setName(new String(aiffChunk.getSubChunk(i).getData()));
            } else if (aiffChunk.getSubChunk(i).getId().getFourCC() == AiffFile.FOURCC_AUTHOR) {
                aiffFile.setAuthor(new String(aiffChunk.getSubChunk(i).getData()));
            } else if (aiffChunk.getSubChunk(i).getId().getFourCC() == AiffFile.FOURCC_COPYRIGHT) {
                aiffFile.setCopyright(new String(aiffChunk.getSubChunk(i).getData()));
            }
        }
    }

    /**
     * Parses the bytes of an highest level IFF container of AIFF file.
     *
     * @param riffData Bytes to parse.
     * @return AiffFile object of the input bytes.
     * @throws RingtoneParseException
     */
    public AiffFile parseAiff(byte[] riffData) throws RingtoneParseException {
        AiffFile aiffFile = new AiffFile();
        try {
            // Parser errors go to exception(), which ignores them. A failed parse then surfaces
            // through the root-chunk and sub-chunk checks below.
            SimpleHandler handler = new SimpleHandler () {
                public void exception(Exception e) {
                }
            };

            Parser parser = new Parser(handler);
            parser.parse(riffData);

            Chunk aiffChunk = handler.getRootChunk();
            // A null or non-FORM root is reported as a wrong header.
            if (!(aiffChunk instanceof FORMChunk)) {
                throw new RingtoneParseException("Wrong IFF header");
            }

            FORMChunk parentChunk = (FORMChunk) aiffChunk;

            boolean aiffChunkFound = false;
            if (parentChunk.getSubChunksCount() > 0) {
                // Only form type AIFF is accepted; any other FORM type fails with "No AIFF chunks
                // found".
                if (parentChunk.getFormType().getFourCC() == AiffFile.FOURCC_AIFF) {
                    aiffChunkFound = true;
                    parseAiffChunk(parentChunk, aiffFile);
                }
            }

            if (!aiffChunkFound) {
                throw new RingtoneParseException("No AIFF chunks found");
            }

            return aiffFile;
        } catch (IOException e) {
            throw new RingtoneParseException(e.getMessage());
        }
    }

    public Ringtone parse(byte[] riffData) throws RingtoneParseException {
        return parseAiff(riffData).convertToRingtone();
    }

    /**
     * Needs more than 12 bytes: "FORM" at offset 0, the 4-byte size at 4, and "AIFF" at 8.
     */
    public boolean accepts(byte[] bytes) {
        // check that this is an IFF FORM file of form type AIFF
        if (bytes.length > 12
            && NumericUtils.arraysMatch(bytes, "FORM".getBytes())
            && NumericUtils.arraysMatch(bytes, "AIFF".getBytes(), 8)) {
            return true;
        }
        return false;
    }

    public String getFormatInfo(byte[] bytes) {
        return "AIFF";
    }
}
