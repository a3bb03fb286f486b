/*
 * Declares two Clip constructors, taking either a URL or raw bytes plus media type, loop count and
 * volume; both return at once.
 */
package com.zenvario.media;

import java.io.IOException;

public class Clip
{
    public Clip(String url, String mediaType, int loopCount, int volume)
        throws IOException
    {
        return;
    }

    public Clip(byte[] clipData, String mediaType, int loopCount, int volume)
        throws IOException
    {
        return;
    }
}
