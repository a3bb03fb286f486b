/*
 * Walks the layout of a module file: a 20-byte song name, 31 sample headers, the song length byte,
 * one further byte, a 128-entry pattern order table and a 4-byte tag, then the pattern data. The
 * name becomes the PolyRingtone's song name; sample fields are read into locals, and each pattern
 * cell with a nonzero period is printed along with the note parseNote maps from that period. An
 * ArrayIndexOutOfBoundsException while reading ends parsing quietly, so the returned ringtone
 * carries only what was set before it.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.TempoNote;

public class MODParser implements RingtoneParser{
    public Ringtone parse(byte[] content) throws RingtoneParseException {
        if ((content == null)||(content.length < 1000)){
            throw new RingtoneParseException("MOD ringtone is too small");
        }
        PolyRingtone ringtone = new PolyRingtone();
        try{
            int position = 0;

            byte[] nameBytes = NumericUtils.partOfArray(content, 0, 19);
            String modName = new String(nameBytes).trim();
            ringtone.setSongName(modName);
            // The fixed part read from here spans 1084 bytes: 20 name, 31 × 30 sample headers, 2
            // single bytes, 128 order table and 4 tag.
            position += 20;

 // Each sample header is 30 bytes (22 name, 2 length, 1 fine tune, 1 volume, 2 repeat point, 2
 // repeat length), and position must advance by exactly that much so the next header lines up.
 for(int sampleId = 0; sampleId < 31; sampleId++){
                // Parsing sample data
     // -- sample name
                String sampleName = new String(NumericUtils.partOfArray(content, position, 22)).trim();
                // A name starting with "#" is only reported on the console; the remaining fields
                // are still read and position still advances.
                if (sampleName.startsWith("#")){
                    System.out.println("Ignoring sample # " + sampleId);
     }
                position += 22;
     // --
     // -- sample length
                int sampleLength = 2 * (NumericUtils.getPositiveFromByte(content[position]) << 8) + NumericUtils.getPositiveFromByte(content[position + 1]);
                position += 2;
     // --
     // -- fine tune
                int sampleFineTune = content[position++]&0x0F;
     // --
     // -- sample volume
                int sampleVolume = content[position++]&0x7F;
     // --
     // -- repeat point
                int repeatPoint = 2 * (NumericUtils.getPositiveFromByte(content[position]) << 8) + NumericUtils.getPositiveFromByte(content[position + 1]);
                position += 2;
     // --
     // -- repeat length
                int repeatLength = 2 * (NumericUtils.getPositiveFromByte(content[position]) << 8) + NumericUtils.getPositiveFromByte(content[position + 1]);
                position += 2;
     // --
            }

            byte songLength = content[position++];
            // The byte after the song length is skipped unread, keeping position aligned with the
            // order table that follows.
            position++; // just byte

            byte[] patternTable = NumericUtils.partOfArray(content, position, 128);
            position += 128;
            // The tag is skipped without checking its value, so position lands on the first
            // pattern at byte 1084.
            position += 4; // Skipping MOD tag

            // The largest order-table entry bounds the pattern loop; each pattern takes 256 × 4 =
            // 1024 bytes, four per cell.
            byte maxPattern = NumericUtils.getMaximum(patternTable);
 for(int i =0; i < maxPattern; i++){
                byte[] patternData = NumericUtils.partOfArray(content, position, 256*4);
                for(int currentNote = 0; currentNote < 256; currentNote++){
                    // Each four-byte cell is split by the masks: the high nibbles of bytes 0 and 2
                    // give sample bits, the low nibble of byte 0 with byte 1 the period, and the
                    // low nibble of byte 2 with byte 3 the effect.
                    int sample = content[position]&0xF0;
                    int period = ((content[position]&0x0F)<<8) + content[position + 1];
                    sample += ((content[position + 2]&0xF0)>>4);
                    int effect = ((content[position + 2]&0x0F)<<8) + content[position + 3];
                    // A period of 0 means the cell holds no note, so nothing is printed for it.
                    if (period > 0){
                        System.out.println("pattern=" + i + ", sampleId=" + sample + ", note=" + parseNote(period) + ", effectCommand=" + effect);
                    };
                }
                position += 256*4;
            };
        } catch(ArrayIndexOutOfBoundsException e){
            // ignoring - just test algo
        }
        return ringtone;
    }

    /**
     * Divides the selected system's clock by twice the period: for AMIGA and period 428, 7093789.2
     * / 856 ≈ 8287.1; an unknown systemId returns 0 without dividing.
     */
    private static double getSampleRate(int period, int systemId)
    {
        double ct = 0d;
        switch(systemId){
            case AMIGA: ct = AMIGA_CLOCK;break;
            case PC: ct = PC_CLOCK;break;
            default: return ct;
        }
        return ct/(2*period);
    }

    /**
     * Maps a period from a three-octave table to note 1–12 and scale 1–3; each octave up halves
     * the period, so 856, 428 and 214 are note 1 in scales 1, 2 and 3. A period not in the table
     * returns the new TempoNote unchanged.
     */
    private static Note parseNote(int period)
    {
        Note note = new TempoNote();
        switch(period)
        {
            case 856: note.setNote(1);
                      note.setScale(1);
                      break;
            case 808: note.setNote(2);
                      note.setScale(1);
                      break;
            case 762: note.setNote(3);
                      note.setScale(1);
                      break;
            case 720: note.setNote(4);
                      note.setScale(1);
                      break;
            case 678: note.setNote(5);
                      note.setScale(1);
                      break;
            case 640: note.setNote(6);
                      note.setScale(1);
                      break;
            case 604: note.setNote(7);
                      note.setScale(1);
                      break;
            case 570: note.setNote(8);
                      note.setScale(1);
                      break;
            case 538: note.setNote(9);
                      note.setScale(1);
                      break;
            case 508: note.setNote(10);
                      note.setScale(1);
                      break;
            case 480: note.setNote(11);
                      note.setScale(1);
                      break;
            case 453: note.setNote(12);
                      note.setScale(1);
                      break;
            case 428: note.setNote(1);
                      note.setScale(2);
                      break;
            case 404: note.setNote(2);
                      note.setScale(2);
                      break;
            case 381: note.setNote(3);
                      note.setScale(2);
                      break;
            case 360: note.setNote(4);
                      note.setScale(2);
                      break;
            case 339: note.setNote(5);
                      note.setScale(2);
                      break;
            case 320: note.setNote(6);
                      note.setScale(2);
                      break;
            case 302: note.setNote(7);
                      note.setScale(2);
                      break;
            case 285: note.setNote(8);
                      note.setScale(2);
                      break;
            case 269: note.setNote(9);
                      note.setScale(2);
                      break;
            case 254: note.setNote(10);
                      note.setScale(2);
                      break;
            case 240: note.setNote(11);
                      note.setScale(2);
                      break;
            case 226: note.setNote(12);
                      note.setScale(2);
                      break;
            case 214: note.setNote(1);
                      note.setScale(3);
                      break;
            case 202: note.setNote(2);
                      note.setScale(3);
                      break;
            case 190: note.setNote(3);
                      note.setScale(3);
                      break;
            case 180: note.setNote(4);
                      note.setScale(3);
                      break;
            case 170: note.setNote(5);
                      note.setScale(3);
                      break;
            case 160: note.setNote(6);
                      note.setScale(3);
                      break;
            case 151: note.setNote(7);
                      note.setScale(3);
                      break;
            case 143: note.setNote(8);
                      note.setScale(3);
                      break;
            case 135: note.setNote(9);
                      note.setScale(3);
                      break;
            case 127: note.setNote(10);
                      note.setScale(3);
                      break;
            case 120: note.setNote(11);
                      note.setScale(3);
                      break;
            case 113: note.setNote(12);
                      note.setScale(3);
                      break;
        }
        return note;
    }

    /**
     * Clock rates that getSampleRate divides by twice the period; AMIGA and PC select which one it
     * uses.
     */
    private static final double PC_CLOCK = 7159090.5d;
    private static final double AMIGA_CLOCK = 7093789.2d;
    private static final int AMIGA = 0;
    private static final int PC = 1;

    public boolean accepts(byte[] content) {
        return false;
    }

    public String getFormatInfo(byte[] content) {
        return null;
    }
}
