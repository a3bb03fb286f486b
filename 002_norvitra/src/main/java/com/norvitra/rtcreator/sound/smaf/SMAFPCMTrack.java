/*
 * Reads, writes and translates a SMAF PCM audio track chunk. The chunk is "ATR" plus a
 * track-number byte, a 4-byte size, six header bytes and then the seek-phrase, setup, sequence and
 * wave-data subchunks. parse fills the header fields and the subchunk objects, and convert
 * serialises them back in the same order. exportSamples decodes the wave chunks into a PCMScore
 * and places them using the sequence events. importSamples does the reverse: it encodes the
 * score's waves as mono ADPCM wave chunks and emits one wave event per sample header.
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
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.math.MathOperations;
import com.norvitra.rtcreator.sound.smaf.events.NOPEvent;
import com.norvitra.rtcreator.sound.smaf.events.PCMEventFactory;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;
import com.norvitra.rtcreator.sound.smaf.events.WaveEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Header fields hold the raw SMAF codes; the InMSec accessors translate the two time bases through
 * SMAFConstants.
 */
public class SMAFPCMTrack implements SMAFChunk {
    byte trackNumber;
    byte formatType;
    byte sequenceType;

    byte waveChannel;
    byte waveFormat;
    byte waveFrequency;
    byte waveBaseBit;

    byte timeBaseD;
    byte timeBaseG;

    SMAFSeekPhraseInfo seekPhraseInfo;
    SMAFSetupData setupData;
    SMAFSequenceData sequenceData;
    /**
     * Holds SMAFWaveData objects in file order; exportSamples maps wave number n to the (n-1)th
     * element.
     */
    Collection waveDataChunks;

    /**
     * Subchunks start empty and use PCMEventFactory, so parse or importSamples must fill them
     * before convert produces a useful chunk.
     */
    public SMAFPCMTrack() {
        super();

        formatType = 0;
        sequenceType = 0;

        seekPhraseInfo = new SMAFPCMSeekPhraseInfo();
        setupData = new SMAFPCMSetupData(new PCMEventFactory());
        sequenceData = new SMAFPCMSequenceData(new PCMEventFactory());
        waveDataChunks = new ArrayList();
    }

    public byte getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(byte trackNumber) {
        this.trackNumber = trackNumber;
    }

    public byte getFormatType() {
        return formatType;
    }

    public void setFormatType(byte formatType) {
        this.formatType = formatType;
    }

    public byte getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(byte sequenceType) {
        this.sequenceType = sequenceType;
    }

    public byte getWaveChannel() {
        return waveChannel;
    }

    public void setWaveChannel(byte waveChannel) {
        this.waveChannel = waveChannel;
    }

    public byte getWaveFormat() {
        return waveFormat;
    }

    public void setWaveFormat(byte waveFormat) {
        this.waveFormat = waveFormat;
    }

    public byte getWaveFrequency() {
        return waveFrequency;
    }

    public void setWaveFrequency(byte waveFrequency) {
        this.waveFrequency = waveFrequency;
    }

    public byte getWaveBaseBit() {
        return waveBaseBit;
    }

    public void setWaveBaseBit(byte waveBaseBit) {
        this.waveBaseBit = waveBaseBit;
    }

    public byte getTimeBaseD() {
        return timeBaseD;
    }

    public void setTimeBaseD(byte timeBaseD) {
        this.timeBaseD = timeBaseD;
    }

    public byte getTimeBaseG() {
        return timeBaseG;
    }

    public void setTimeBaseG(byte timeBaseG) {
        this.timeBaseG = timeBaseG;
    }

    public static byte[] getChunkIdBase() {
        return "ATR".getBytes();
    }

    /**
     * Appends the track number to the base id, so track 0 gives the bytes "ATR" followed by 0x00.
     */
    public byte[] getChunkId() {
        return NumericUtils.glueArrays(getChunkIdBase(), new byte[]{
            trackNumber
        });
    }

    /**
     * Returns the whole chunk length, not the bytes visited, so callers can skip to the next chunk
     * even if subchunk parsing stopped early.
     */
    public int parse(byte[] file, int offset)
        throws RingtoneParseException {
        if (!NumericUtils.arraysMatch(file, getChunkIdBase(), offset)) {
            throw new RingtoneParseException(
                "Invalid PCM Audio Track Chunk header provided");
        }

        // Local offset tracks the absolute position in file, which the subchunk parsers need,
        // while the DataInputStream reads from a copy starting after the id.
        offset += 3;

        byte[] chunkData = NumericUtils.partOfArray(file, offset);
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(chunkData));

        int trackChunkSize;

        try {
            trackNumber = (byte) in.readUnsignedByte();
            offset += 1;
            trackChunkSize = in.readInt();
            offset += 4;
            setFormatType(in.readByte());
            offset += 1;
            setSequenceType(in.readByte());
            offset += 1;

            short channelsAndFrequency = (short) in.readByte();
            short baseBitAndTimeBaseD = (short) in.readByte();
            offset += 2;
            // First packed byte: bit 7 is the channel flag, bits 4-6 the format and bits 0-3 the
            // frequency code; only the high nibble of the second byte is kept.
            setWaveChannel((byte) (channelsAndFrequency >> 7));
            setWaveFormat((byte) ((channelsAndFrequency >> 4) & 0x07));
            setWaveFrequency((byte) (channelsAndFrequency & 0x0F));
            setWaveBaseBit((byte) ((baseBitAndTimeBaseD >> 4) & 0x0F));

            setTimeBaseD(in.readByte());
            setTimeBaseG(in.readByte());
            offset += 2;

            // Subchunks can appear repeatedly, so each pass offers the bytes to every parser in
            // turn. The loop ends on the first pass where none of them consumes anything.
            while (true) {
                int oldOffset = offset;

                offset += seekPhraseInfo.parse(file, offset);
                offset += setupData.parse(file, offset);
                // The sequence parser gets the seek-phrase start so event positions can be
                // resolved against it.
                offset += sequenceData.parse(file, offset,
                        seekPhraseInfo.getStart());

                int waveChunkStart = offset;
                SMAFWaveData waveChunk = new SMAFWaveData();
                offset += waveChunk.parse(file, offset);

                // A wave chunk is kept only if its parse advanced the offset, so an unmatched id
                // adds nothing.
                if (waveChunkStart < offset) {
                    waveDataChunks.add(waveChunk);
                }

                if (offset <= oldOffset) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new RingtoneParseException(
                "Error reading PCM Audio Track Chunk");
        }

        // The 8 covers the 3-byte id, the track-number byte and the 4-byte size field, none of
        // which the size field counts.
        return trackChunkSize + 8;
    }

    /**
     * Converts subchunks first so their lengths are known before the size field is written.
     */
    public byte[] convert() throws RingtoneConvertException {
        byte[] seekPhraseInfoData = seekPhraseInfo.convert();
        byte[] setupData = this.setupData.convert();
        byte[] sequenceData = this.sequenceData.convert();

        int waveDataSize = 0;

        for (Iterator i = waveDataChunks.iterator(); i.hasNext();) {
            SMAFWaveData wd = (SMAFWaveData) i.next();
            waveDataSize += wd.getSize();
        }

        // The 6 counts format type, sequence type, the two packed wave bytes and the two time-base
        // bytes.
        int trackSize = 6 + seekPhraseInfoData.length + setupData.length +
            sequenceData.length + waveDataSize;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream trackWriter = new DataOutputStream(out);

        try {
            trackWriter.write(getChunkId());
            trackWriter.writeInt(trackSize);
            trackWriter.writeByte(getFormatType());
            trackWriter.writeByte(getSequenceType());

            // Format code 4 is rejected after the id and size are already written, but the
            // exception discards the partial buffer.
            if (getWaveFormat() == 0x04) {
                throw new RingtoneConvertException("Unsupported wave type");
            }

            // Packs the fields into the layout parse reads; for example channel 0, format 1 and
            // frequency 1 give 0x11, and base bit 0 gives 0x00.
            byte bits1 = (byte) ((getWaveChannel() << 7) |
                    (getWaveFormat() << 4) | getWaveFrequency());
            byte bits2 = (byte) (getWaveBaseBit() << 4);

            trackWriter.writeByte(bits1);
            trackWriter.writeByte(bits2);
            trackWriter.writeByte(getTimeBaseD());
            trackWriter.writeByte(getTimeBaseG());

            trackWriter.write(seekPhraseInfoData);
            trackWriter.write(setupData);
            trackWriter.write(sequenceData);

            for (Iterator i = waveDataChunks.iterator(); i.hasNext();) {
                SMAFWaveData wd = (SMAFWaveData) i.next();
                trackWriter.write(wd.convert());
            }
        } catch (IOException e) {
            throw new RingtoneConvertException(
                "Error writing PCM Audio Track Chunk");
        }

        return out.toByteArray();
    }

    public String toString() {
        return "[PCM track]";
    }

    public byte getTimeBaseDInMSec() {
        return SMAFConstants.timeBaseToMSec(getTimeBaseD());
    }

    public void setTimeBaseDInMSec(byte timeBase) {
        setTimeBaseD(SMAFConstants.mSecToTimeBase(timeBase));
    }

    public byte getTimeBaseGInMSec() {
        return SMAFConstants.timeBaseToMSec(getTimeBaseG());
    }

    public void setTimeBaseGInMSec(byte timeBase) {
        setTimeBaseG(SMAFConstants.mSecToTimeBase(timeBase));
    }

    /**
     * Decodes each ADPCM wave once and caches the PCMScore id in sampleMapping by wave number.
     * Every wave event then adds a SampleHeader at the running offset.
     */
    public void exportSamples(PCMScore pcmScore, int tempo, int ppqn) {
        byte[][] samples = new byte[waveDataChunks.size()][];

        int[] sampleMapping = new int[256];
        Arrays.fill(sampleMapping, -1);

        int i = 0;

        for (Iterator j = waveDataChunks.iterator(); j.hasNext();) {
            samples[i++] = ((SMAFWaveData) j.next()).getData();
        }

        byte timeBaseD = getTimeBaseDInMSec();
        byte timeBaseG = getTimeBaseGInMSec();
        // Scales ticks by the time base in milliseconds times tempo*1000/ppqn; with a 4 ms base,
        // tempo 120 and ppqn 480, d is 4*120*1000/480 = 1000.
        double d = (double) timeBaseD * tempo * 1000.0 / ppqn;
        double g = (double) timeBaseG * tempo * 1000.0 / ppqn;

        int offset = 0;

        for (Iterator j = sequenceData.getEvents().iterator(); j.hasNext();) {
            SMAFEvent event = (SMAFEvent) j.next();
            // Every event's duration advances the offset, including non-wave events, so skipped
            // events still shift later samples.
            offset += (int) (d * event.getDuration());

            if (event instanceof WaveEvent) {
                WaveEvent weEvent = (WaveEvent) event;

                // ADPCM
                if ((getWaveFormat() == 1) &&
                        (weEvent.getWaveNumber() >= 1) &&
                        (weEvent.getWaveNumber() <= samples.length) &&
                        (weEvent.getWaveNumber() < sampleMapping.length)) {
                    if (sampleMapping[weEvent.getWaveNumber()] == -1) {
                        int samplingRate = 8000;

                        // Frequency codes 0-4 select 4000 to 44100 Hz; any other code keeps the
                        // 8000 Hz default.
                        switch (getWaveFrequency()) {
                        case 0:
                            samplingRate = 4000;

                            break;

                        case 1:
                            samplingRate = 8000;

                            break;

                        case 2:
                            samplingRate = 11025;

                            break;

                        case 3:
                            samplingRate = 22050;

                            break;

                        case 4:
                            samplingRate = 44100;

                            break;
                        }

                        int[] sample = MathOperations.getPCMFromADPCM(samples[weEvent
                                .getWaveNumber() - 1], 32);
                        WaveChannel channel = new WaveChannel(samplingRate, 16,
                                sample);
                        int pcmID = pcmScore.addSampleData(new Wave(channel));
                        sampleMapping[weEvent.getWaveNumber()] = pcmID;
                    }

                    int sampleNumber = sampleMapping[weEvent.getWaveNumber()];
                    // Gate time uses the G time base while the start offset uses D, so each may
                    // have its own resolution.
                    int sampleTime = (int) (g * weEvent.getGateTime());

                    pcmScore.addSampleHeader(new SampleHeader(offset, sampleTime,
                            sampleNumber));
                }
            }
        }
    }

    /**
     * Always produces mono ADPCM at 4000 or 8000 Hz with 4 ms time bases as track 0, appending to
     * whatever wave chunks and events the track already holds.
     */
    public void importSamples(PCMScore pcmScore, int ppqn, int tempo,
        Options options) {
        int freqValue = 8000;

        int frequency = 8000;

        // Starts from the first wave's rate; a checked frequency option overrides it.
        if (pcmScore.getSampleData().size() > 0) {
            freqValue = ((Wave) pcmScore.getSampleData()
                                   .get(0)).getSamplingRate();
        }

        int[] checked = options.getCheckedOptions(RingtoneConstants.FREQUENCY_OPTIONS);

        if (checked.length > 0) {
            freqValue = RingtoneConstants.getFrequencyValue(RingtoneConstants.FREQUENCY_OPTIONS[checked[0]]);
        }

        // Only 4000 and 8000 are accepted; any other value, such as 11025, leaves frequency at
        // 8000 and the wave frequency code at 1.
        switch (freqValue) {
        case 4000:
            frequency = 4000;

            break;

        case 8000:
            frequency = 8000;

            break;
        }

        setWaveChannel((byte) 0);
        setWaveFormat((byte) 1);
        setWaveBaseBit((byte) 0);

        switch (frequency) {
        case 4000:
            setWaveFrequency((byte) 0);

            break;

        case 8000:
            setWaveFrequency((byte) 1);

            break;
        }

        int timeBaseD = 4;
        int timeBaseG = 4;
        setTimeBaseDInMSec((byte) timeBaseD);
        setTimeBaseGInMSec((byte) timeBaseG);

        setTrackNumber((byte) 0);

        // At most 62 waves are stored; wave i becomes wave number i+1, matching the dataID + 1
        // used for the events below.
        for (int i = 0;
                (i < pcmScore.getSampleData().size()) &&
                (i < 62); i++) {
            Wave wave = (Wave) pcmScore.getSampleData().get(i);
            // Converts to 16-bit mono at the chosen rate first, because the ADPCM encoder takes a
            // single 16-bit channel.
            wave = wave.changeBitsPerSample(16).changeChannels(1).resample(frequency);

            byte[] adpcm = MathOperations.getADPCMFromPCM(wave.getChannel(0)
                                                              .getSamples(),
                    32);
            waveDataChunks.add(new SMAFWaveData((byte) (i + 1), adpcm));
        }

        List headers = pcmScore.getSampleHeaders();
        // Sorts the list returned by getSampleHeaders by offset, because the delta times below
        // assume increasing offsets.
        Collections.sort(headers, new Comparator() {
                public int compare(Object o1, Object o2) {
                    if ((o1 instanceof SampleHeader) &&
                        (o2 instanceof SampleHeader)) {
                        int offset1 = ((SampleHeader) o1).getOffset();
                        int offset2 = ((SampleHeader) o2).getOffset();

                        return offset1 - offset2;
                    } else {
                        return 0;
                    }
                }
            });

        double d = tempo / (timeBaseD * 1000.0 * ppqn);
        double g = tempo / (timeBaseG * 1000.0 * ppqn);

        int lastOffset = 0;
        int lastGateTime = 0;

        for (Iterator i = headers.iterator(); i.hasNext();) {
            SampleHeader header = (SampleHeader) i.next();

            int dataID = header.getDataId();

            // Headers whose data id is 62 or above have no stored wave, so they produce no event
            // and do not move lastOffset.
            if (dataID < 62) {
                int offset = header.getOffset();
                // Each delta is measured from the previous emitted header, with the fraction
                // truncated.
                int deltaTime = (int) ((offset - lastOffset) * d);
                int gateTime = (int) (g * header.getGateTime());

                WaveEvent event = new WaveEvent(0,
                        dataID + 1, gateTime);
                event.setDuration(deltaTime);
                sequenceData.addEvent(event);

                lastOffset = offset;
                lastGateTime = gateTime;
            }
        }

        NOPEvent nopEvent = new NOPEvent();
        // With both time bases at 4 this equals the last gate time, so the closing no-op lets the
        // final sample finish playing before the sequence ends.
        nopEvent.setDuration(lastGateTime * timeBaseG / timeBaseD);
        sequenceData.addEvent(nopEvent);
    }
}
