package com.norvitra.rtcreator.sound.smaf;

/**
 * This class defines PCM Seek Phrase Information of SMAF format
 *
 *
 */
public class SMAFPCMSeekPhraseInfo extends SMAFSeekPhraseInfo {

	/**
	 * This overrides the parent chunk ID with the PCM seek phrase ID.
	 */
	public byte[] getChunkId()
    {
        return "AspI".getBytes();
    }
}
