/*
 * A seek and phrase info chunk identified by the MspI id.
 */
package com.norvitra.rtcreator.sound.smaf;

public class SMAFScoreSeekPhraseInfo extends SMAFSeekPhraseInfo
{
    @Override
    public byte[] getChunkId()
    {
        return "MspI".getBytes();
    }
}
