/*
 * Phrase-format setup chunk that writes its voice events under the id "VOIC". By default it uses
 * the phrase voice event factory.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.sound.smaf.events.EventFactory;
import com.norvitra.rtcreator.sound.smaf.events.PhraseVoiceEventFactory;
import com.norvitra.rtcreator.sound.smaf.events.SMAFEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class SMAFPhraseSetupData extends SMAFSetupData {
    public SMAFPhraseSetupData() {
        this(new PhraseVoiceEventFactory());
    }

    public SMAFPhraseSetupData(EventFactory factory) {
        super(factory);
    }

    public byte[] getChunkId() {
        return "VOIC".getBytes();
    }

    /**
     * Wraps each event in an "EXVO" subchunk with a 4-byte length, then wraps those in one "VOIC"
     * chunk. Two 10-byte events give a 36-byte body and 44 bytes in all. With no events nothing is
     * written, so the chunk is left out entirely.
     */
    public byte[] convert() throws RingtoneConvertException {
        if (events.size() > 0) {
            byte[] eventData;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream bodyWriter = new DataOutputStream(body);

            try {
                for (Iterator i = events.iterator(); i.hasNext();) {
                    SMAFEvent currentEvent = (SMAFEvent) i.next();

                    ByteArrayOutputStream eventWriter = new ByteArrayOutputStream();
                    currentEvent.convert(new DataOutputStream(eventWriter));
                    eventData = eventWriter.toByteArray();

                    bodyWriter.write("EXVO".getBytes());
                    bodyWriter.writeInt(eventData.length);
                    bodyWriter.write(eventData);
                }
            } catch (IOException e) {
                throw new RingtoneConvertException(
                    "Error writing Setup Data Chunk");
            }

            eventData = body.toByteArray();

            // A second buffer is needed because the outer length is known only after all subchunks
            // are written.
            body = new ByteArrayOutputStream();
            bodyWriter = new DataOutputStream(body);

            try {
                bodyWriter.write(getChunkId());
                bodyWriter.writeInt(eventData.length);
                bodyWriter.write(eventData);
            } catch (IOException e) {
                throw new RingtoneConvertException(
                    "Error writing Setup Data Chunk");
            }

            return body.toByteArray();
        } else {
            return new byte[0];
        }
    }
}
