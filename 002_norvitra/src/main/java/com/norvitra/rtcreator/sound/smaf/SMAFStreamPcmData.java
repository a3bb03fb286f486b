/*
 * Converts between a stream PCM chunk and a list of stream wave sub-chunks. parse checks the
 * four-byte ID, reads a 32-bit body size and lets each SMAFStreamWaveData parse itself until the
 * body is used up. convert first sums the sub-chunk sizes for the size field, then writes each
 * sub-chunk in list order. importSamples rebuilds the list from a PCMScore: each wave is made
 * 16-bit mono, resampled to a supported rate and encoded with MathOperations.getADPCMFromPCM.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMScore;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.SampleHeader;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.math.MathOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class represents PCM samples in SMAF format
 */
public class SMAFStreamPcmData implements SMAFChunk {
    /**
     * Holds the stream wave sub-chunks in order, and convert writes them in this order. parse only
     * appends to it, while importSamples clears it first.
     */
    Collection waveDataChunks = new ArrayList();

    public byte[] getChunkId() {
        return "Mtsp".getBytes();
    }

    public int parse(byte[] data, int offset) throws RingtoneParseException {
        int id_length = getChunkId().length;

        // If the ID would run past the end of the array, or differs from the expected four bytes,
        // the method returns 0 so the caller can try another chunk type.
        if (offset + id_length <= data.length) {
            if (!NumericUtils.arraysMatch(data, getChunkId(), offset)) {
                return 0;
            }
        } else {
            return 0;
        }

        offset += id_length;
        byte[] rgz = NumericUtils.partOfArray(data, offset);

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                rgz));

        int length;

        try {
            // The size is a big-endian 32-bit value read from a copy that starts after the ID; it
            // counts only the body, not the ID or the size field.
            length = stream.readInt();

            offset += 4;

            // Each sub-chunk parse returns the bytes it consumed, which moves i forward until the
            // body is covered; with a size of 0 the loop does not run.
            for (int i = offset; i < offset + length;) {
                SMAFStreamWaveData swd = new SMAFStreamWaveData();
                i += swd.parse(data, i);
                waveDataChunks.add(swd);
            }
        } catch (IOException ioe) {
            throw new RingtoneParseException("Error reading Stream PCM Chunk");
        }

        // Returns the total bytes consumed: the body plus four ID bytes plus four size bytes, so a
        // 30-byte body gives 38.
        return length + 4 + 4;
    }

    public byte[] convert() throws RingtoneConvertException {
        // With no sub-chunks an empty array is returned, so not even a header is emitted.
        if (waveDataChunks.isEmpty()) {
            return new byte[] {};
        }

        int length = 0;

        Iterator it = waveDataChunks.iterator();
        SMAFStreamWaveData swd;

        while (it.hasNext()) {
            swd = (SMAFStreamWaveData) it.next();
            // getSize includes each sub-chunk's own eight-byte header, so the size written below
            // matches the bytes that follow it.
            length += swd.getSize();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        try {
            dout.write(getChunkId());
            dout.writeInt(length);

            it = waveDataChunks.iterator();

            while (it.hasNext()) {
                swd = (SMAFStreamWaveData) it.next();
                dout.write(swd.convert());
            }
        } catch (IOException ioe) {
            throw new RingtoneConvertException("Error writing Stream PCM Chunk");
        }

        return out.toByteArray();
    }
    
    public String toString() {
        return "[Stream PCM track]";
    }

    public void importSamples(PCMScore ps, Options options) {
        int samplingRate = -1; //choose default.

        //parse options
        int[] selectedOptions;
        selectedOptions = options.getCheckedOptions(
                RingtoneConstants.FREQUENCY_OPTIONS);

        if (selectedOptions.length > 0) {
            // Only the first checked frequency option is used. A rate other than 4000, 8000, 16000
            // or 22050 falls back to keeping or snapping each wave's own rate.
            samplingRate = RingtoneConstants.getFrequencyValue(
                    RingtoneConstants.FREQUENCY_OPTIONS[selectedOptions[0]]);

            if ((samplingRate == 4000) || (samplingRate == 8000) ||
                    (samplingRate == 16000) || (samplingRate == 22050)) {
                //ok
            } else {
                samplingRate = -1;
            }
        }

        waveDataChunks.clear();

        int i = 0;
        Iterator itWave = ps.getSampleData().iterator();

        while (itWave.hasNext()) {
            Wave wave = (Wave) itWave.next();
            Iterator itHead = ps.getSampleHeaders().iterator();

            while (itHead.hasNext()) {
                SampleHeader ish = (SampleHeader) itHead.next();

                // Only headers whose data ID equals this wave's index qualify. The break below
                // makes the first such header the only one used, and a wave with no matching
                // header adds no chunk.
                if (ish.getDataId() != i) {
                    continue;
                }

                SMAFStreamWaveData swd = new SMAFStreamWaveData();

                // Track numbers start at 1 and follow the wave's position in the sample list, so
                // skipped waves leave gaps in the numbering.
                swd.setTrackNumber((byte) (i + 1));

                // The wave is made 16-bit mono before any resampling, so only channel 0 needs to
                // be encoded.
                Wave newWave = wave.changeBitsPerSample(16).changeChannels(1);

                //change sampling rate
                if (samplingRate != -1) {
                    newWave = newWave.resample(samplingRate);
                } else {
                    int smr = newWave.getSamplingRate();
                    switch(smr) {
                        case 4000:
                            //O.K.
                            break;
                        case 8000:
                            //O.K.
                            break;
                        case 16000:
                            //O.K.
                            break;
                        case 22050:
                            //O.K.
                            break;
                        default:
                            // Unsupported rates are snapped: a multiple of 4000 such as 32000 goes
                            // to 16000, and anything else such as 44100 goes to 22050.
                            if ((smr % 4000) == 0) {
                                newWave = newWave.resample(16000);
                            } else {
                                newWave = newWave.resample(22050);
                            }
                    }
                }

                //compress
                swd.setWaveBaseBit((byte) 0);
                swd.setWaveChannel((byte) 0);
                // SMAFStreamWaveData.convert writes format 0x01 as format code 2 in the flag byte.
                swd.setWaveFormat((byte) 0x01);
                swd.setWaveFrequency(newWave.getSamplingRate());
                // The 16-bit samples of the single channel go to MathOperations.getADPCMFromPCM,
                // and the bytes it returns become the chunk body.
                swd.setData(MathOperations.getADPCMFromPCM(
                        newWave.getChannel(0).getSamples(), 32));

                waveDataChunks.add(swd);
                break;
            }

            i++;
        }
    }
}
