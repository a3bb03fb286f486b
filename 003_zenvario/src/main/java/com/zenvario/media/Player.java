/*
 * Static playback calls for a Clip or DualTone, plus background play, pause, stop, resume and
 * listener registration; every method returns at once.
 */
package com.zenvario.media;

public class Player
{
    /**
     * The constructor is package-private, so code outside com.zenvario.media cannot create a
     * Player and must use the static methods.
     */
    Player()
    {
        return;
    }

    public static void play(Clip clip, int value)
    {
        return;
    }

    public static void play(DualTone dualTone, int value)
    {
        return;
    }

    public static void playBackground(Clip clip, int value)
    {
        return;
    }

    public static void pause()
    {
        return;
    }

    public static void stop()
    {
        return;
    }

    public static void resume()
    {
        return;
    }

    public static void addPlayerListener(PlayerListener playerListener)
    {
        return;
    }
}
