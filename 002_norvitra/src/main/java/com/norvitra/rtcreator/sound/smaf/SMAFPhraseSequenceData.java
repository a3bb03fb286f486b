/*
 * Phrase-format sequence chunk: it uses the id "SEQU", and by default a handy event factory that
 * writes no end-of-sequence mark. The other constructor accepts any factory.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.sound.smaf.events.EventFactory;
import com.norvitra.rtcreator.sound.smaf.events.HandyEventFactory;

import java.io.DataOutputStream;
import java.io.IOException;

public class SMAFPhraseSequenceData extends SMAFSequenceData {
    public SMAFPhraseSequenceData() {
        this(new HandyEventFactory() {
                public void writeEOS(DataOutputStream out)
                    throws IOException {
                    // No end-of-sequence mark is written
                }
            });
    }

    public SMAFPhraseSequenceData(EventFactory factory) {
        super(factory);
    }

    public byte[] getChunkId() {
        return "SEQU".getBytes();
    }
}
